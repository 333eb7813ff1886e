/*
 * Drives the tianhu/chime channel through a started MainActivity the way the Dart side would, and
 * watches the tianhu/chime_events stream. The audio client state and the meeting service's client
 * map are static, so both are reset before each test. The tests then check join, a listen-only
 * rejoin, attendee events, the mute and camera controls, leave, and error replies and events.
 */
package app.chime

import android.Manifest

import com.amazonaws.services.chime.sdk.meetings.session.MeetingService
import com.hengrui.tianhu_app.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChimeTest {
  private val ok = listOf("success", null)
  private lateinit var activity: MainActivity
  private lateinit var events: Sink

  @Before
  fun start() {
    // These fields are static and would otherwise carry the state of one test into the next.
    K1.e_2.o = K1.a_2.STOPPED
    MeetingService.clients.clear()
    activity = startApp()
    events = activity.listen()
  }

  /**
   * A publishing join needs RECORD_AUDIO; errorsReplyAndEmit shows the reply when it is missing.
   */
  private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

  private fun call(method: String, vararg arguments: Pair<String, Any?>) = activity.call("tianhu/chime", method, *arguments)

  private fun join(id: String = "me", publishLocal: Boolean = true) = call(
    "join",
    "meeting" to mapOf("meetingId" to "m1"),
    "attendee" to mapOf("attendeeId" to id),
    "audioVideo" to true,
    "publishLocal" to publishLocal,
  )

  /**
   * getValue throws if no client was registered for the id, so a failed join shows up here.
   */
  private fun client(id: String = "me") = MeetingService.clients.getValue(id)

  private fun event(type: String, value: String) = mapOf("type" to type, "value" to value)

  @Test
  fun joinStartsAudioAndVideo() {
    grant()
    assertEquals(ok, join())
    assertEquals(K1.a_2.STARTED, K1.e_2.o)
    val video = client().b_2.d.s!!
    assertTrue(video.receivingRemote && video.sendingLocal)
    assertFalse(client().c.b_2.d.micMuted)
    assertNotNull(client().configuration.meetingResponse.meeting.meetingFeatures)
  }

  @Test
  fun listenOnlyJoinMutesAndEndsTheEarlierSession() {
    grant()
    join()
    val first = client()
    // A second join replaces the first session: only "me2" stays registered, and the first session
    // stops receiving video and loses its realtime observers.
    assertEquals(ok, join("me2", publishLocal = false))
    assertEquals(setOf("me2"), MeetingService.clients.keys)
    assertFalse(first.b_2.d.s!!.receivingRemote)
    assertTrue(first.c.c.k.isEmpty())
    val video = client("me2").b_2.d.s!!
    assertTrue(client("me2").c.b_2.d.micMuted && video.receivingRemote && !video.sendingLocal)
  }

  @Test
  fun remoteAttendeesAreReportedOnceAndNeverTheLocalOne() {
    grant()
    join()
    // "me" is the local attendee and is never reported; the repeated r1 join is dropped; the r1
    // dropped after leaving and r3, which never joined, produce no further leave event.
    MeetingService.attendeesJoined("r1", "me", "r2")
    MeetingService.attendeesJoined("r1")
    MeetingService.attendeesLeft("r1")
    MeetingService.attendeesDropped("r1", "r2", "r3")
    val expected = listOf(
      event("remote_join", "r1"), event("remote_join", "r2"),
      event("remote_leave", "r1"), event("remote_leave", "r2"),
    )
    assertEquals(expected, events.events)
  }

  @Test
  fun controlsChangeTheMediaClients() {
    grant()
    join()
    val mic = client().c.b_2.d
    val video = client().b_2.d.s!!
    assertEquals(ok, call("setMuted", "muted" to true))
    assertTrue(mic.micMuted)
    call("setMuted", "muted" to false)
    assertFalse(mic.micMuted)
    assertEquals(ok, call("setCameraOff", "off" to true))
    assertFalse(video.sendingLocal)
    call("setCameraOff", "off" to false)
    assertTrue(video.sendingLocal)
    call("setCameraOff", "off" to true)
    // A setCameraOff call without "off" turns the camera back on, as if off were false.
    call("setCameraOff")
    assertTrue(video.sendingLocal)
    assertEquals(ok, call("switchCamera"))
    assertFalse(video.frontCamera)
    // The mic is unmuted only while the audio client is started.
    call("setMuted", "muted" to true)
    // Setting the static state by hand makes the audio client look stopped for the next call.
    K1.e_2.o = K1.a_2.STOPPED
    call("setMuted", "muted" to false)
    assertTrue(mic.micMuted)
  }

  @Test
  fun leaveStopsEverythingAndCanRepeat() {
    // Leave succeeds even when nothing was joined.
    assertEquals(ok, call("leave"))
    grant()
    join()
    val av = client()
    val video = av.b_2.d.s!!
    assertEquals(ok, call("leave"))
    assertEquals(K1.a_2.STOPPED, K1.e_2.o)
    assertTrue(MeetingService.clients.isEmpty())
    assertFalse(video.sendingLocal || video.receivingRemote || av.b_2.d.c.x())
    assertTrue(av.g.stopped)
    assertTrue(av.e.i.isEmpty() && av.b_2.b.j.isEmpty() && av.b_2.e.h.isEmpty() && av.c.c.k.isEmpty())
    // A repeated leave after everything has stopped still replies success.
    assertEquals(ok, call("leave"))
  }

  @Test
  fun errorsReplyAndEmit() {
    // A join failure both replies with an error and emits an error event carrying the same
    // message.
    assertEquals(listOf("error", "CHIME_ANDROID_ERROR", "meeting missing", null), call("join"))
    assertEquals(listOf(event("error", "meeting missing")), events.events)
    // A listen-only join before the permission is granted fails with a different message from the
    // publishing join's missing-permission reply.
    assertEquals(listOf("error", "CHIME_ANDROID_ERROR", "Chime 线路暂不可用", null), join(publishLocal = false))
    val denied = join()!!
    assertEquals("Missing permission android.permission.RECORD_AUDIO", denied[2])
    assertEquals(listOf("notImplemented"), call("nope"))
    // A join missing the attendee fails without ending the current session.
    grant()
    join()
    assertEquals("attendee missing", call("join", "meeting" to mapOf("meetingId" to "m2"))!![2])
    assertEquals(K1.a_2.STARTED, K1.e_2.o)
  }

  @Test
  fun typedEventCarriesItsMessageWhenThereIsOne() {
    // Kind 2 emits a typed event; a null message leaves the "message" key out of the map.
    GalleryTask("status", "ready", activity.plugin, 2).run()
    GalleryTask("status", null, activity.plugin, 2).run()
    assertEquals(listOf(mapOf("type" to "status", "message" to "ready"), mapOf("type" to "status")), events.events)
  }
}
