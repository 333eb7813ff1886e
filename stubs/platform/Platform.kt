// Stand-in for the Flutter engine's binary messenger (the Dart side is a host) and for the audio
// switch library's platform classes (they drive a device, so they keep plain state).
package platform

import android.content.Context
import android.media.AudioManager

import com.cloudwebrtc.webrtc.audio.b
import com.cloudwebrtc.webrtc.audio.c_2

import logging.SwitchLogger

import scanning.DeviceScanner

import session.AudioSettings

/** The channels' registry; [send] delivers a call from the Dart side as the engine does. */
class Messenger {
  val handlers = mutableMapOf<String, X3.q_2>()
  val streams = mutableMapOf<String, X3.j_2>()

  fun send(channel: String, call: X3.p_2, result: X3.r_2) {
    val handler = handlers[channel] ?: return result.notImplemented()
    try {
      handler.onMethodCall(call, result)
    } catch (e: RuntimeException) {
      result.error("error", e.message, null)
    }
  }
}

abstract class AudioDeviceSwitch {
  var settings: AudioSettings? = null
  var deviceListener: b? = null
  var preferred: List<Any> = emptyList()
  var startCount = 0

  fun setListener(listener: b) {
    deviceListener = listener
  }

  fun start() {
    startCount++
  }

  fun setPreferredDevices(devices: List<Any>) {
    preferred = devices
  }
}

class LegacyAudioSwitch(
  context: Context,
  loggingEnabled: Boolean,
  focusListener: c_2,
  preferredDevices: List<Any>,
) : AudioDeviceSwitch()

class ModernAudioSwitch(
  context: Context,
  focusListener: c_2,
  scanner: DeviceScanner,
  logger: SwitchLogger,
  preferredDevices: List<Any>,
  deviceManager: AudioDeviceManager,
  flags: Int,
) : AudioDeviceSwitch()

class AudioDeviceManager(context: Context, logger: SwitchLogger, audioManager: AudioManager, focusListener: c_2)
