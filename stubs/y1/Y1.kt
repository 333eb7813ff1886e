// Stand-in for the meeting SDK's audio-video controller and video client controller.
package y1

import audiovideo.ConsoleLogger

class MetricsController {
  val j = mutableSetOf<Any>()
}

class ActiveSpeakerController {
  val h = mutableSetOf<Any>()
}

/** The video client (a device): what it sends and receives. */
class VideoClient {
  var receivingRemote = false
  var sendingLocal = false
  var frontCamera = true

  fun setReceiving(receiving: Boolean) {
    receivingRemote = receiving
  }
}

class VideoClientState {
  var started = false

  fun x() = started
}

class VideoClientController(val b: ConsoleLogger) {
  val g = "VideoClientController"
  val c = VideoClientState()
  var s: VideoClient? = null
}

class d_2(
  val a: K1.e_2,
  val d: VideoClientController,
) {
  val b = MetricsController()
  val e = ActiveSpeakerController()
}
