// Stand-in for the meeting SDK's task that stops the video client.
package Q1

class a_2(val controller: y1.VideoClientController, continuation: Any?) : Runnable {
  override fun run() {
    controller.c.started = false
  }
}
