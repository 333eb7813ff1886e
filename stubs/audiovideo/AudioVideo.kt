// Stand-in for the meeting SDK's audio-video facade (it starts the media clients and joins the
// meeting service), its realtime observer and data, tile state and logger.
package audiovideo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.amazonaws.services.chime.sdk.meetings.session.MeetingService
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration

interface AudioVideoFacade {
  fun start(configuration: AudioVideoConfiguration)
  fun realtimeLocalMute()
  fun startLocalVideo()
  fun stopLocalVideo()
  fun switchCamera()
}

class DefaultAudioVideoFacade(
  val configuration: MeetingSessionConfiguration,
  logger: ConsoleLogger,
  val context: Context,
) : AudioVideoFacade {
  val c = C0.b(K1.e_2(logger, configuration.attendeeResponse.attendee.attendeeId), K1.i_2())
  val b_2 = y1.d_2(c.b_2, y1.VideoClientController(logger))
  val e = D1.d_2(logger)
  val g = I1.e_2()

  override fun start(configuration: AudioVideoConfiguration) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Missing permission android.permission.RECORD_AUDIO")
    }
    K1.e_2.o = K1.a_2.STARTED
    b_2.d.c.started = true
    b_2.d.s = y1.VideoClient()
    MeetingService.join(c.b_2.attendeeId, this)
  }

  override fun realtimeLocalMute() = c.b_2.d.setMicMute(true)

  override fun startLocalVideo() {
    b_2.d.s?.sendingLocal = true
  }

  override fun stopLocalVideo() {
    b_2.d.s?.sendingLocal = false
  }

  override fun switchCamera() {
    // Only flips a flag; the SDK switches capture between the front and back cameras.
    b_2.d.s?.let { it.frontCamera = !it.frontCamera }
  }
}

class AudioVideoConfiguration

class AttendeeInfo(val attendeeId: String)

class VolumeUpdate

class SignalUpdate

interface RealtimeObserver {
  fun onVolumeChanged(volumeUpdates: Array<VolumeUpdate>)
  fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>)
  fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>)
  fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>)
}

class VideoTileState

class ConsoleLogger(val level: Int) {
  /**
   * The level is ignored here, so every message is logged, unlike the SDK's ConsoleLogger, which
   * drops messages below its level.
   */
  fun debug(tag: String, message: String) = Log.d(tag, message)
  fun warn(tag: String, message: String) = Log.w(tag, message)
}
