package app.chime

import android.Manifest

import com.google.gson.Gson

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does and plays the Dart side: sends each call of the file named by
 * -Dcalls (one JSON object a line: channel, method, arguments) and prints its reply and events.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun run() {
    val activity = startApp()
    // The user grants what the app asks for.
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val events = activity.listen()
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = Gson().fromJson(line, Map::class.java)
      val arguments = (call["arguments"] as Map<*, *>? ?: emptyMap<String, Any?>())
        .map { (key, value) -> key as String to if (key == "bytes") (value as String).toByteArray() else value }
      val reply = activity.call(call["channel"] as String, call["method"] as String, *arguments.toTypedArray())
      println("${call["channel"]} ${call["method"]} -> ${reply ?: "no reply"}")
      events.events.forEach { println("  event $it") }
      events.events.clear()
    }
  }
}
