// Stand-in for the meeting SDK's session types, and for the meeting service (a server) that
// started audio clients join; tests play the other attendees through it.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context

import audiovideo.AttendeeInfo
import audiovideo.AudioVideoFacade
import audiovideo.ConsoleLogger
import audiovideo.DefaultAudioVideoFacade
import audiovideo.RealtimeObserver

class MeetingFeatures

/**
 * The SDK's Meeting also holds an external meeting id, media placement and media region.
 */
data class Meeting(val meetingId: String? = null, val meetingFeatures: MeetingFeatures? = null)

/**
 * The SDK's Attendee also holds an external user id and a join token.
 */
data class Attendee(val attendeeId: String? = null)

class CreateMeetingResponse(val meeting: Meeting)

class CreateAttendeeResponse(val attendee: Attendee)

class MeetingSessionConfiguration(
  val meetingResponse: CreateMeetingResponse,
  val attendeeResponse: CreateAttendeeResponse,
)

class DefaultMeetingSession(configuration: MeetingSessionConfiguration, logger: ConsoleLogger, context: Context) {
  val audioVideo: AudioVideoFacade = DefaultAudioVideoFacade(configuration, logger, context)
}

object MeetingService {
  /** The joined clients by attendee id. */
  val clients = mutableMapOf<String?, DefaultAudioVideoFacade>()

  fun join(attendeeId: String?, client: DefaultAudioVideoFacade) {
    clients[attendeeId] = client
    attendeeId?.let { attendeesJoined(it) }
  }

  fun leave(attendeeId: String?) {
    clients.remove(attendeeId)
    attendeeId?.let { attendeesLeft(it) }
  }

  fun attendeesJoined(vararg ids: String) = tell(ids) { onAttendeesJoined(it) }

  fun attendeesLeft(vararg ids: String) = tell(ids) { onAttendeesLeft(it) }

  fun attendeesDropped(vararg ids: String) = tell(ids) { onAttendeesDropped(it) }

  private fun tell(ids: Array<out String>, signal: RealtimeObserver.(Array<AttendeeInfo>) -> Unit) {
    val info = ids.map { AttendeeInfo(it) }.toTypedArray()
    for (client in clients.values.toList()) client.c.c.k.toList().forEach { it.signal(info) }
  }
}
