// Stand-in for the meeting SDK's audio client controller, its state and observer, and its stop task.
package K1

import audiovideo.ConsoleLogger
import audiovideo.RealtimeObserver

import com.amazonaws.services.chime.sdk.meetings.session.MeetingService

enum class a_2 { STARTED, STOPPED }

/** The audio client (a device). */
class AudioClient {
  var micMuted = false

  fun setMicMute(mute: Boolean) {
    micMuted = mute
  }
}

class e_2(val b: ConsoleLogger, val attendeeId: String?) {
  val h = "AudioClientController"
  val d = AudioClient()

  companion object {
    var o = a_2.STOPPED
  }
}

/** The audio client observer: the meeting service tells its realtime observers [k] of attendees. */
class i_2 {
  val k = mutableSetOf<RealtimeObserver>()
}

/** Stops the audio client: it leaves the meeting. */
class d_2(val controller: e_2, continuation: Any?) : Runnable {
  override fun run() {
    e_2.o = a_2.STOPPED
    MeetingService.leave(controller.attendeeId)
  }
}
