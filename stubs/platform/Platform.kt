// Stand-in for the Flutter engine and its binary messenger (the Dart side is a host) and for the audio
// switch library's platform classes (they drive a device, so they keep plain state).
package platform

import android.content.Context
import android.media.AudioManager

import channel.ChannelResult
import channel.MethodCall
import channel.MethodCallHandler
import channel.StreamHandler

import com.cloudwebrtc.webrtc.audio.b
import com.cloudwebrtc.webrtc.audio.c_2

import logging.SwitchLogger

import scanning.DeviceScanner

import session.AudioSettings

/** The channels' registry; [send] delivers a call from the Dart side as the engine does. */
class Messenger {
  val handlers = mutableMapOf<String, MethodCallHandler>()
  val streams = mutableMapOf<String, StreamHandler>()

  fun send(channel: String, call: MethodCall, result: ChannelResult) {
    val handler = handlers[channel] ?: return result.notImplemented()
    try {
      handler.onMethodCall(call, result)
    } catch (e: RuntimeException) {
      result.error("error", e.message, null)
    }
  }
}

class EngineExecutor(val messenger: Messenger)

class FlutterEngine {
  val executor = EngineExecutor(Messenger())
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
