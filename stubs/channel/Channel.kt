// Stand-in for the Flutter embedding's method and event channels, their handlers, calls, results
// and event sinks.
package channel

import platform.Messenger

interface ChannelResult {
  fun success(result: Any?)
  fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
  fun notImplemented()
}

class CallChannel(val messenger: Messenger, val name: String) {
  fun setHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }
}

/** Event channel: registers a stream handler with the messenger. */
class EventChannel(val messenger: Messenger, val name: String) {
  fun setStreamHandler(handler: StreamHandler?) {
    if (handler == null) messenger.streams.remove(name) else messenger.streams[name] = handler
  }
}

interface MethodCallHandler {
  fun onMethodCall(call: MethodCall, result: ChannelResult)
}

interface StreamHandler {
  fun onListen(arguments: Any?, events: EventSink)
  fun onCancel(arguments: Any?)
}

/** A method call: [method] is its name; argument(key) reads one argument of the arguments map. */
class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T = (arguments as Map<*, *>?)?.get(key) as T
}

interface EventSink {
  fun success(event: Any?)
  fun error(code: String?, message: String?, details: Any?)
}
