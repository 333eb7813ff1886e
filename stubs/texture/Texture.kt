// Stand-in for the video texture player and its render pipeline (a renderer: plain state).
package texture

import java.io.OutputStream

class FrameStore {
  val framesByIndex = mutableMapOf<Int, Any>()
}

class FrameCache {
  val store = FrameStore()
}

class RenderState {
  val cache = FrameCache()
  var dirty = false
  var refreshes = 0

  fun refresh() {
    refreshes++
  }
}

class RenderPipeline {
  var currentUrl: String? = null
  val state = RenderState()
}

class PlayerHost(val pipeline: Any)

class TexturePlayer(val host: PlayerHost)

class PlaylistEntry(val index: Int, val frame: Any?) {
  fun cachedFrame() = frame
  fun index() = index
}

class StreamWriter(val output: OutputStream)
