// Stand-in for WebRTC's renderers (no renderer here): they keep their listeners and frames.
package org.webrtc

import java.util.concurrent.CountDownLatch

open class EglRenderer {
  interface FrameListener
  interface RenderListener

  val frameListeners = mutableListOf<FrameListener>()
  val renderListeners = mutableListOf<RenderListener>()

  companion object {
    fun f(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) {
      renderer.frameListeners.remove(listener)
      latch.countDown()
    }

    fun b(renderer: EglRenderer, latch: CountDownLatch, listener: RenderListener) {
      renderer.renderListeners.remove(listener)
      latch.countDown()
    }
  }
}

open class VideoFrame(val buffer: I420Buffer) {
  open class I420Buffer

  var released = false

  /**
   * Only marks the frame; WebRTC's release drops a reference on the frame's buffer.
   */
  fun release() {
    released = true
  }
}

open class VideoFileRenderer {
  val buffers = mutableListOf<VideoFrame.I420Buffer>()

  companion object {
    fun d(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
      renderer.buffers.add(buffer)
      frame.release()
    }
  }
}
