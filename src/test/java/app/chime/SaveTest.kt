/*
 * Sends saveToGallery on tianhu/media_saver, once at API 35, which writes through MediaStore, and
 * once at API 28, which writes to the public Pictures folder and waits for a media scan. SDK_INT
 * is restored after each test.
 */
package app.chime

import android.content.ContentUris
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore

import com.hengrui.tianhu_app.MainActivity

import java.io.File
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SaveTest {
  @After
  fun restoreApiLevel() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  private fun MainActivity.save(name: String) =
    send("tianhu/media_saver", "saveToGallery", "bytes" to name.toByteArray(), "name" to name)

  @Test
  fun savedBytesLandInTheMediaStoreCollectionOfTheirType() {
    val activity = startApp()
    val collections = listOf("a.png" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.mp4" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    for ((index, entry) in collections.withIndex()) {
      assertEquals(listOf("success", null), activity.save(entry.first).await())
      // insertStatements are kept in insert order, so index 0 is the png and index 1 is the mp4.
      assertEquals(entry.second, shadowOf(activity.contentResolver).insertStatements[index].uri)
      // The test relies on ids 1 and 2 being given in insert order.
      val uri = ContentUris.withAppendedId(entry.second, index + 1L)
      assertEquals(entry.first, activity.contentResolver.openInputStream(uri)!!.readBytes().decodeToString())
    }
  }

  @Test
  fun legacySaveTimesOutAndDeletesTheFile() {
    // API 28 selects the legacy Pictures-folder path.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val reply = startApp().save("old.png")
    // Waits for the save to schedule its timeout, then lets the timeout pass.
    val looper = shadowOf(Looper.getMainLooper())
    // The save runs on a background thread, so the test spins until it has posted its timeout.
    while (looper.nextScheduledTaskTime.isZero) Thread.sleep(5)
    // No scan completion arrives in the test, so after this wait the timeout answers.
    looper.idleFor(Duration.ofMillis(MainActivity.SCAN_TIMEOUT_MS))
    assertEquals(listOf("error", "save_failed", "Media scan timed out", null), reply.await())
    // The timeout also deletes the written file.
    assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "old.png").exists())
  }
}
