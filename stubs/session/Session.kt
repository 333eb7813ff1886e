// Stand-in for the LiveKit plugin's recording host and audio switch manager.
package session

import android.content.Context
import android.os.Handler

import platform.AudioDeviceSwitch

class RecordingHost(val handler: Handler)

class AudioSettings

class DeviceSelection(val preferredDevices: List<Any>)

class AudioSwitchManager(val context: Context) {
  var audioSwitch: AudioDeviceSwitch? = null
  var started = false

  companion object {
    fun applyConfig(audioSwitch: AudioDeviceSwitch, settings: AudioSettings) {
      audioSwitch.settings = settings
    }
  }
}
