// Stand-in for the meeting SDK's session types, and for the meeting service (a server) that
// started audio clients join; tests play the other attendees through it.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context

import j.o0_2

class MeetingFeatures

data class Meeting(val meetingId: String? = null, val meetingFeatures: MeetingFeatures? = null)

data class Attendee(val attendeeId: String? = null)

class CreateMeetingResponse(val meeting: Meeting)

class CreateAttendeeResponse(val attendee: Attendee)

class MeetingSessionConfiguration(
  val meetingResponse: CreateMeetingResponse,
  val attendeeResponse: CreateAttendeeResponse,
)

class DefaultMeetingSession(configuration: MeetingSessionConfiguration, logger: U1.a_2, context: Context) {
  val audioVideo: y1.c_2 = o0_2(configuration, logger, context)
}

object MeetingService {
  /** The joined clients by attendee id. */
  val clients = mutableMapOf<String?, o0_2>()

  fun join(attendeeId: String?, client: o0_2) {
    clients[attendeeId] = client
    attendeeId?.let { attendeesJoined(it) }
  }

  fun leave(attendeeId: String?) {
    clients.remove(attendeeId)
    attendeeId?.let { attendeesLeft(it) }
  }

  fun attendeesJoined(vararg ids: String) = tell(ids) { e(it) }

  fun attendeesLeft(vararg ids: String) = tell(ids) { f(it) }

  fun attendeesDropped(vararg ids: String) = tell(ids) { c(it) }

  private fun tell(ids: Array<out String>, signal: S1.a_2.(Array<y1.a_2>) -> Unit) {
    for (client in clients.values.toList()) client.c.c.tell(ids, signal)
  }
}
