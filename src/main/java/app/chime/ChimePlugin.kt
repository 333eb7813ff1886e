/*
 * Exposes a meeting session to the Flutter side. Calls on "tianhu/chime" reach onMethodCall, which
 * dispatches to join, leave, camera and mute actions. Attendee changes and errors go out as {type,
 * value} maps through the sink handed over by onListen. joinMeeting builds a session from JSON
 * maps, registers this object as an observer and starts audio and video. leaveMeeting undoes those
 * registrations and resets all session fields, and join calls it before building the new session.
 */
package app.chime

import android.app.Activity

import audiovideo.AttendeeInfo
import audiovideo.AudioVideoConfiguration
import audiovideo.AudioVideoFacade
import audiovideo.ConsoleLogger
import audiovideo.DefaultAudioVideoFacade
import audiovideo.RealtimeObserver
import audiovideo.SignalUpdate
import audiovideo.VideoTileState
import audiovideo.VolumeUpdate

import channel.CallChannel
import channel.ChannelResult
import channel.EventChannel
import channel.EventSink
import channel.MethodCall
import channel.MethodCallHandler
import channel.StreamHandler

import com.amazonaws.services.chime.sdk.meetings.session.Attendee
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.Meeting
import com.amazonaws.services.chime.sdk.meetings.session.MeetingFeatures
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.google.gson.Gson
import com.hengrui.tianhu_app.MainActivity

import org.json.JSONObject

import platform.FlutterEngine

/** Bridges a Chime meeting session to the "tianhu/chime" method and event channels. */
class ChimePlugin(
  activity: MainActivity,
  flutterEngine: FlutterEngine,
) :
  MethodCallHandler,
  StreamHandler,
  RealtimeObserver {
  private val activity: Activity = activity
  val methodChannel = CallChannel(flutterEngine.executor.messenger, "tianhu/chime")
  val eventChannel = EventChannel(flutterEngine.executor.messenger, "tianhu/chime_events")
  /**
   * Null until onListen and again after onCancel; while null, stateEmit drops every event.
   */
  var eventSink: EventSink? = null
  private val logger = ConsoleLogger(0)

  private var audioVideo: AudioVideoFacade? = null
  private var attendeeId: String? = null
  @Volatile private var muted: Boolean = false
  private val gson = Gson()

  private var remoteVideoTileState: VideoTileState? = null
  private var contentVideoTileState: VideoTileState? = null
  // Tile ids unbound when leaving the meeting
  private var localTileId: Int? = null
  private var contentTileId: Int? = null

  /**
   * Remote ids already reported as joined, used to de-duplicate join and leave events; cleared by
   * leaveMeeting.
   */
  private val attendeeIds = mutableSetOf<String>()

  override fun onListen(arguments: Any?, events: EventSink) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Any exception from a branch is reported twice: as an "error" event on the UI thread and as a
   * CHIME_ANDROID_ERROR result to the caller.
   */
  override fun onMethodCall(call: MethodCall, result: ChannelResult) {
    try {
      when (call.method) {
        "init" -> result.success(null)
        "join" -> {
          joinMeeting(call)
          result.success(null)
        }
        "leave" -> {
          leaveMeeting()
          result.success(null)
        }
        "switchCamera" -> {
          audioVideo?.switchCamera()
          result.success(null)
        }
        "setCameraOff" -> {
          // Only a real true counts as off, so a missing or non-boolean "off" starts local video.
          val off = call.argument<Any?>("off") == true
          if (off) {
            audioVideo?.stopLocalVideo()
          } else {
            audioVideo?.startLocalVideo()
          }
          result.success(null)
        }
        "setMuted" -> {
          // The stored flag follows the same rule: null or a non-true value means unmuted.
          muted = call.argument<Any?>("muted") == true
          if (muted) {
            audioVideo?.realtimeLocalMute()
          } else {
            (audioVideo as DefaultAudioVideoFacade?)?.let { av ->
              // Unmute the microphone only while the audio client is started
              val audioClient = av.c.b_2
              if (K1.e_2.o == K1.a_2.STARTED) {
                audioClient.d.setMicMute(false)
              }
            }
          }
          result.success(null)
        }
        else -> result.notImplemented()
      }
    } catch (error: Exception) {
      // Falls back to a fixed text when the exception has no message, since the event value must
      // be a String.
      val message = error.message ?: "Chime Android error"
      activity.runOnUiThread { stateEmit("error", message) }
      result.error("CHIME_ANDROID_ERROR", error.message, null)
    }
  }

  private fun joinMeeting(call: MethodCall) {
    val meetingMap = call.argument<Map<String, Any?>?>("meeting")
      ?: error("meeting missing")
    val attendeeMap = call.argument<Map<String, Any?>?>("attendee")
      ?: error("attendee missing")
    // A missing flag reads as null, and null != false is true, so both modes default to on unless
    // the caller passes false.
    val audioVideoMode = call.argument<Any?>("audioVideo") != false
    val publishLocal = call.argument<Any?>("publishLocal") != false
    // Tears down any earlier session first, so its observer registrations are removed before
    // audioVideo is replaced.
    leaveMeeting()

    val parsedMeeting = gson.fromJson(JSONObject(meetingMap).toString(), Meeting::class.java)
    // Fills meetingFeatures with a default when the JSON did not include it.
    val meeting = parsedMeeting.copy(
      meetingFeatures = parsedMeeting.meetingFeatures ?: MeetingFeatures(),
    )
    val attendee = gson.fromJson(JSONObject(attendeeMap).toString(), Attendee::class.java)
    val sessionConfig = MeetingSessionConfiguration(
      CreateMeetingResponse(meeting), CreateAttendeeResponse(attendee),
    )
    val meetingSession = DefaultMeetingSession(
      configuration = sessionConfig,
      logger = logger,
      context = activity.applicationContext,
    )
    audioVideo = meetingSession.audioVideo
    attendeeId = attendee.attendeeId
    val facade = audioVideo as DefaultAudioVideoFacade?
    facade?.let { av ->
      av.e.i.add(this)
      val controller = av.b_2
      controller.b.j.add(this)
      controller.e.h.add(this)
      av.c.c.k.add(this)
    }
    // A listen-only join records the session as muted from the outset.
    muted = !publishLocal
    try {
      facade?.start(AudioVideoConfiguration())
    } catch (e: SecurityException) {
      // With local publishing the original SecurityException propagates unchanged. Otherwise it
      // becomes an IllegalStateException with a fixed message; onMethodCall turns either into an
      // error result.
      if (publishLocal) {
        throw e
      }
      throw IllegalStateException("Chime 线路暂不可用")
    }
    // Start receiving remote video
    facade?.let { av ->
      val videoController = av.b_2.d
      // Remote receiving is switched on only when this check passes; otherwise the join continues
      // without it.
      if (videoController.c.x()) {
        videoController.b.debug(videoController.g, "Starting remote video")
        videoController.s?.setReceiving(true)
      }
    }
    // Without local publishing the microphone starts muted and the camera stays off
    if (!publishLocal) {
      facade?.realtimeLocalMute()
    } else if (audioVideoMode) {
      facade?.startLocalVideo()
    }
  }

  private fun leaveMeeting() {
    audioVideo?.let { current ->
      val av = current as DefaultAudioVideoFacade
      localTileId?.let { tileId ->
        val tiles = av.e
        tiles.a.debug(tiles.h, "Unbinding Tile with tileId = $tileId")
        tiles.f.remove(tileId)
        tiles.a(tileId)
      }
      contentTileId?.let { tileId ->
        val tiles = av.e
        tiles.a.debug(tiles.h, "Unbinding Tile with tileId = $tileId")
        tiles.f.remove(tileId)
        tiles.a(tileId)
      }
      av.e.i.remove(this)
      val controller = av.b_2
      controller.b.j.remove(this)
      controller.e.h.remove(this)
      av.c.c.k.remove(this)
      av.stopLocalVideo()
      // Stop receiving remote video
      val videoController = controller.d
      if (videoController.c.x()) {
        videoController.b.debug(videoController.g, "Stopping remote video")
        videoController.s?.setReceiving(false)
      }
      m4.B_2.d(m4.y_2.a(r4.p_2.a), null, I1.d_2(av.g, null), 3)
      // Stop the audio client only when it is running
      val audioController = controller.a
      if (K1.e_2.o != K1.a_2.STARTED) {
        audioController.b.warn(
          audioController.h,
          "Current audio client state ${K1.e_2.o} is invalid to stop audio, ignoring",
        )
      } else {
        m4.B_2.d(m4.U_2.a, null, K1.d_2(audioController, null), 3)
      }
      m4.B_2.d(m4.U_2.a, null, Q1.a_2(videoController, null), 3)
    }
    // These resets run even when no session existed, so leaving twice is harmless and leaves all
    // fields null.
    audioVideo = null
    localTileId = null
    contentTileId = null
    attendeeId = null
    attendeeIds.clear()
  }

  // Tracks remote attendees and reports changes on the event channel
  private fun addRemoteParticipant(id: String) {
    // Skips the local attendee and any id already in the set, e.g. a second join event for "a"
    // emits nothing because add returns false.
    if (id == attendeeId || !attendeeIds.add(id)) return
    stateEmit("remote_join", id)
  }

  /**
   * Called for both dropped and left attendees.
   */
  private fun removeRemoteParticipant(id: String) {
    // Emits only for ids previously reported as joined, so an id both left and dropped produces
    // a single "remote_leave".
    if (attendeeIds.remove(id)) {
      stateEmit("remote_leave", id)
    }
  }

  private fun stateEmit(type: String, value: String) {
    // Each event is a two-key map, e.g. {"type": "remote_join", "value": "<attendeeId>"}.
    eventSink?.success(mapOf("type" to type, "value" to value))
  }

  override fun onVolumeChanged(volumeUpdates: Array<VolumeUpdate>) {}

  override fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>) {
    // Posts the batch to the UI thread before touching attendeeIds or the sink. Dropped attendees
    // are treated the same as those who left.
    activity.runOnUiThread { for (attendee in attendeeInfo) removeRemoteParticipant(attendee.attendeeId) }
  }

  override fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>) {
    // Each id in the batch goes through addRemoteParticipant on the UI thread.
    activity.runOnUiThread { for (attendee in attendeeInfo) addRemoteParticipant(attendee.attendeeId) }
  }

  override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
    activity.runOnUiThread { for (attendee in attendeeInfo) removeRemoteParticipant(attendee.attendeeId) }
  }

  override fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>) {}

  override fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>) {}

  override fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>) {}
}
