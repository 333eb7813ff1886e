// Stand-in for the meeting SDK's facade type, controllers and realtime data, under this app's names.
package y1

/** The audio-video facade. */
interface c_2

/** Audio-video start configuration. */
class b

/** Attendee info: [a] is the attendee id. */
class a_2(val a: String)

/** Volume update. */
class q_2

/** Signal strength update. */
class f_2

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

class VideoClientController(val b: U1.a_2) {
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
