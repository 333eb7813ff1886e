// Stand-in for the audio library's handler message task; kind 12 tells that a track was released.
package dispatch

import app.chime.ReleaseListener

class MessageTask(val kind: Int, val target: Any?) : Runnable {
  override fun run() {
    if (kind == 12) (target as ReleaseListener).onAudioTrackReleased()
  }
}
