// Stand-in for the meeting SDK's audio client controller, its state and observer, and its stop task.
package K1

import com.amazonaws.services.chime.sdk.meetings.session.MeetingService

enum class a_2 { STARTED, STOPPED }

/** The audio client (a device). */
class AudioClient {
  var micMuted = false

  fun setMicMute(mute: Boolean) {
    micMuted = mute
  }
}

class e_2(val b: U1.a_2, val attendeeId: String?) {
  val h = "AudioClientController"
  val d = AudioClient()

  companion object {
    var o = a_2.STOPPED
  }
}

/** The audio client observer: tells its realtime observers [k] what the meeting service signals. */
class i_2 {
  val k = mutableSetOf<S1.a_2>()

  fun tell(ids: Array<out String>, signal: S1.a_2.(Array<y1.a_2>) -> Unit) {
    val info = ids.map { y1.a_2(it) }.toTypedArray()
    for (observer in k.toList()) observer.signal(info)
  }
}

/** Stops the audio client: it leaves the meeting. */
class d_2(val controller: e_2, continuation: Any?) : Runnable {
  override fun run() {
    e_2.o = a_2.STOPPED
    MeetingService.leave(controller.attendeeId)
  }
}
