package app.chime

import android.os.Looper

import channel.ChannelResult
import channel.EventSink
import channel.MethodCall

import com.hengrui.tianhu_app.MainActivity

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side's reply: keeps the one outcome of a call. */
class Reply : ChannelResult {
  @Volatile var outcome: List<Any?>? = null

  override fun success(result: Any?) {
    outcome = listOf("success", result)
  }

  override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
    outcome = listOf("error", errorCode, errorMessage, errorDetails)
  }

  override fun notImplemented() {
    outcome = listOf("notImplemented")
  }

  /** Runs the main looper until the outcome arrives, for at most [millis]. */
  fun await(millis: Long = 5000): List<Any?>? {
    val end = System.currentTimeMillis() + millis
    while (outcome == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return outcome
  }
}

/** Plays the Dart side's event stream: keeps the events that arrive. */
class Sink : EventSink {
  val events = mutableListOf<Any?>()

  override fun success(event: Any?) {
    events.add(event)
  }

  override fun error(code: String?, message: String?, details: Any?) {
    events.add(mapOf("code" to code, "message" to message, "details" to details))
  }
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call from the Dart side to [channel]; its reply comes later. */
fun MainActivity.send(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
  Reply().also { engine.executor.messenger.send(channel, MethodCall(method, mapOf(*arguments)), it) }

/** Sends a call from the Dart side to [channel] and waits for its reply. */
fun MainActivity.call(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
  send(channel, method, *arguments).await()

/** Listens on the chime event channel as the Dart side does. */
fun MainActivity.listen(): Sink = Sink().also { engine.executor.messenger.streams.getValue("tianhu/chime_events").onListen(null, it) }
