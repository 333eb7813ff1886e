// Stand-in for the Flutter embedding's MethodChannel and its Result.
package channel

import platform.Messenger

interface ChannelResult {
  fun success(result: Any?)
  fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
  fun notImplemented()
}

class CallChannel(val messenger: Messenger, val name: String) {
  fun setHandler(handler: X3.q_2?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }
}
