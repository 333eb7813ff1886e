/*
 * Checks that the launcher intent resolves to MainActivity and that onCreate registers exactly the
 * three method channels and the one event stream.
 */
package app.chime

import com.hengrui.tianhu_app.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun launcherStartsMainActivityWithEveryChannel() {
    val activity = startApp()
    val launch = activity.packageManager.getLaunchIntentForPackage("com.hengrui.tianhu_app")!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    val messenger = activity.engine.executor.messenger
    // Set equality fails if a channel is missing or an extra one is registered.
    assertEquals(setOf("tianhu/chime", "tianhu/chat_gallery", "tianhu/media_saver"), messenger.handlers.keys)
    assertEquals(setOf("tianhu/chime_events"), messenger.streams.keys)
  }
}
