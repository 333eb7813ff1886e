// Stand-in for the Flutter embedding's method and event channel types, under this app's names.
package X3

import platform.Messenger

typealias s_2 = channel.CallChannel
typealias r_2 = channel.ChannelResult

/** Event channel: registers a stream handler with the messenger. */
class k_2(val messenger: Messenger, val name: String) {
  fun setStreamHandler(handler: j_2?) {
    if (handler == null) messenger.streams.remove(name) else messenger.streams[name] = handler
  }
}

interface q_2 {
  fun onMethodCall(call: p_2, result: r_2)
}

interface j_2 {
  fun onListen(arguments: Any?, events: h_2)
  fun onCancel(arguments: Any?)
}

/** A method call: [a] is the method name; a(key) reads one argument of the arguments map. */
class p_2(val a: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> a(key: String): T = (arguments as Map<*, *>?)?.get(key) as T
}

interface h_2 {
  fun success(event: Any?)
  fun error(code: String?, message: String?, details: Any?)
}

/** The sink the engine hands to onListen; it keeps the events for the Dart side to read. */
class i_2 : h_2 {
  val events = mutableListOf<Any?>()

  override fun success(event: Any?) {
    events.add(event)
  }

  override fun error(code: String?, message: String?, details: Any?) {
    events.add(mapOf("code" to code, "message" to message, "details" to details))
  }
}
