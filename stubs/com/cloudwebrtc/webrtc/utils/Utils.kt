// Stand-in for the WebRTC plugin's thread-safe result and event sink wrappers.
package com.cloudwebrtc.webrtc.utils

import channel.ChannelResult
import channel.EventSink

class AnyThreadResult(val result: ChannelResult) {
  companion object {
    fun a(owner: AnyThreadResult, code: String?, message: String?, details: Any?) =
      owner.result.error(code, message, details)
  }
}

class AnyThreadSink(val sink: EventSink) {
  companion object {
    fun b(owner: AnyThreadSink, code: String?, message: String?, details: Any?) =
      owner.sink.error(code, message, details)
  }
}
