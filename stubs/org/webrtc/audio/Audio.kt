// Stand-in for WebRTC's audio device module (a device): it keeps its recording state.
package org.webrtc.audio

class AudioProcessingOptions

class JavaAudioDeviceModule {
  var recording = false
  var prewarmedWith: AudioProcessingOptions? = null

  fun prewarmRecording(options: AudioProcessingOptions) {
    check(!recording) { "Recording already started" }
    prewarmedWith = options
  }

  fun requestStopRecording() {
    check(recording || prewarmedWith != null) { "Recording not started" }
    recording = false
    prewarmedWith = null
  }
}
