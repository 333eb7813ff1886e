// Stand-in for the meeting SDK's video tile controller and tile state.
package D1

class a_2

class d_2(val a: U1.a_2) {
  val h = "VideoTileController"
  val f = mutableMapOf<Int, a_2>()
  val i = mutableSetOf<Any>()

  /** Unbinds the tile's view; no view is bound here. */
  fun a(tileId: Int) {}
}
