// Stand-in for the meeting SDK's audio-video facade: it starts the media clients and joins the meeting service.
package j

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import com.amazonaws.services.chime.sdk.meetings.session.MeetingService
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration

class o0_2(val configuration: MeetingSessionConfiguration, logger: U1.a_2, val context: Context) : y1.c_2 {
  val c = C0.b(K1.e_2(logger, configuration.attendeeResponse.attendee.attendeeId), K1.i_2())
  val b_2 = y1.d_2(c.b_2, y1.VideoClientController(logger))
  val e = D1.d_2(logger)
  val g = I1.e_2()

  fun l(configuration: y1.b) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Missing permission android.permission.RECORD_AUDIO")
    }
    K1.e_2.o = K1.a_2.STARTED
    b_2.d.c.started = true
    b_2.d.s = y1.VideoClient()
    MeetingService.join(c.b_2.attendeeId, this)
  }

  fun j() = c.b_2.d.setMicMute(true)

  fun m() {
    b_2.d.s?.sendingLocal = true
  }

  fun n() {
    b_2.d.s?.sendingLocal = false
  }

  fun o() {
    b_2.d.s?.let { it.frontCamera = !it.frontCamera }
  }
}
