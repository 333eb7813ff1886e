package app.chime

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** A media scanner that completes each scan at once. */
@Implements(MediaScannerConnection::class)
class CompletingScanner {
  companion object {
    @JvmStatic
    @Implementation
    fun scanFile(context: Context, paths: Array<String>, types: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) =
      callback?.onScanCompleted(paths[0], null)
  }
}

@RunWith(RobolectricTestRunner::class)
class SaveTest {
  private val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "old.png")

  @After
  fun restoreApiLevel() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  private fun MainActivity.save(name: String) =
    send("tianhu/media_saver", "saveToGallery", "bytes" to name.toByteArray(), "name" to name)

  /** Waits for the save to schedule its timeout, then lets the timeout pass. */
  private fun passTimeout() {
    val looper = shadowOf(Looper.getMainLooper())
    while (looper.nextScheduledTaskTime.isZero) Thread.sleep(5)
    looper.idleFor(Duration.ofMillis(MainActivity.SCAN_TIMEOUT_MS))
  }

  @Test
  fun savedBytesLandInTheMediaStoreCollectionOfTheirType() {
    val activity = startApp()
    val collections = listOf("a.png" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.mp4" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    for ((index, entry) in collections.withIndex()) {
      assertEquals(listOf("success", null), activity.save(entry.first).await())
      assertEquals(entry.second, shadowOf(activity.contentResolver).insertStatements[index].uri)
      val uri = ContentUris.withAppendedId(entry.second, index + 1L)
      assertEquals(entry.first, activity.contentResolver.openInputStream(uri)!!.readBytes().decodeToString())
    }
  }

  @Test
  @Config(shadows = [CompletingScanner::class])
  fun legacySaveAnswersOnceWhenTheScanCompletes() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val reply = startApp().save("old.png")
    assertEquals(listOf("success", null), reply.await())
    reply.outcome = null
    passTimeout()
    assertEquals(null, reply.outcome)
    assertEquals("old.png", saved.readText())
  }

  @Test
  fun legacySaveTimesOutAndDeletesTheFile() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    val reply = startApp().save("old.png")
    passTimeout()
    assertEquals(listOf("error", "save_failed", "Media scan timed out", null), reply.await())
    assertFalse(saved.exists())
  }
}
