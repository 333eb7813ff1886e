// Stand-in for the meeting SDK's video tile controller.
package D1

import audiovideo.ConsoleLogger
import audiovideo.VideoTileState

class d_2(val a: ConsoleLogger) {
  val h = "VideoTileController"
  val f = mutableMapOf<Int, VideoTileState>()
  val i = mutableSetOf<Any>()

  /** Unbinds the tile's view; no view is bound here. */
  fun a(tileId: Int) {}
}
