// Stand-in for the meeting SDK's realtime observer.
package S1

interface a_2 {
  fun d(volumeUpdates: Array<y1.q_2>)
  fun c(attendeeInfo: Array<y1.a_2>)
  fun e(attendeeInfo: Array<y1.a_2>)
  fun f(attendeeInfo: Array<y1.a_2>)
  fun b(attendeeInfo: Array<y1.a_2>)
  fun g(attendeeInfo: Array<y1.a_2>)
  fun a(signalUpdates: Array<y1.f_2>)
}
