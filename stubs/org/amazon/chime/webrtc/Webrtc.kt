// Stand-in for the meeting SDK's renamed copy of WebRTC's renderers; they work as org.webrtc's.
package org.amazon.chime.webrtc

import java.util.concurrent.CountDownLatch

class EglRenderer : org.webrtc.EglRenderer() {
  interface FrameListener : org.webrtc.EglRenderer.FrameListener

  companion object {
    fun b(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) =
      org.webrtc.EglRenderer.f(renderer, latch, listener)
  }
}

class VideoFrame(buffer: I420Buffer) : org.webrtc.VideoFrame(buffer) {
  class I420Buffer : org.webrtc.VideoFrame.I420Buffer()
}

class VideoFileRenderer : org.webrtc.VideoFileRenderer() {
  companion object {
    fun c(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) =
      org.webrtc.VideoFileRenderer.d(renderer, buffer, frame)
  }
}
