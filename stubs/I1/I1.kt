// Stand-in for the meeting SDK's content share controller and its stop task.
package I1

class e_2 {
  var stopped = false
}

class d_2(val controller: e_2, continuation: Any?) : Runnable {
  override fun run() {
    controller.stopped = true
  }
}
