/*
 * GalleryProvider serves one static item at the "gallery" authority, standing in for the device's
 * gallery app. Each test sends "pick" on tianhu/chat_gallery, answers the GET_CONTENT activity
 * through Robolectric's shadow, and then waits for the GalleryTask reply. The copies land in
 * cacheDir/chat_gallery. The tests cover type detection, backing out, replacement of an older
 * pick, rejections, removal of stale source files, and cancellation on destroy.
 */
package app.chime

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import com.hengrui.tianhu_app.MainActivity

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Stands for the device's gallery app: serves [item] at content://gallery/x. */
class GalleryProvider : ContentProvider() {
  /**
   * A null type makes the copy infer the type from the name, as with "IMG.JPG", and a null size
   * leaves the cursor's SIZE empty.
   */
  class Item(val name: String, val type: String?, val bytes: ByteArray?, val size: Long? = null)

  companion object {
    /**
     * Static so the test can set it before the picker's copy queries the provider; each choose
     * call overwrites it.
     */
    lateinit var item: Item
  }

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(item.name, item.size)) }

  override fun getType(uri: Uri) = item.type

  /**
   * Null bytes make openFile return null, the case that gives the read-failure reply.
   */
  override fun openFile(uri: Uri, mode: String) = item.bytes?.let {
    ParcelFileDescriptor.open(File.createTempFile("gallery", null).apply { writeBytes(it) }, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?) = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
  }

  private fun pick() = activity.send("tianhu/chat_gallery", "pick")

  /** Picks [item] as the user would, or backs out with null. */
  private fun choose(item: GalleryProvider.Item?) {
    // This is the intent PickerCallHandler started, and reading it also removes it from the
    // shadow's queue.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
    // A null item gives null data, which takes onActivityResult's back-out path.
    val data = item?.let { GalleryProvider.item = it; Intent().setData(Uri.parse("content://gallery/x")) }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
  }

  private fun pick(item: GalleryProvider.Item?): List<Any?>? {
    val reply = pick()
    choose(item)
    // await idles the main looper until the background copy's reply arrives.
    return reply.await()
  }

  private fun files() = File(activity.cacheDir, "chat_gallery").list().orEmpty().toList()

  @Test
  fun pickedPhotoAndVideoComeBackAsCopies() {
    // A successful pick replies with a map holding "mimeType" and "path".
    val photo = pick(GalleryProvider.Item("IMG.JPG", null, byteArrayOf(1, 2, 3)))!![1] as Map<*, *>
    assertEquals("image/jpeg", photo["mimeType"])
    assertArrayEquals(byteArrayOf(1, 2, 3), File(photo["path"] as String).readBytes())
    // The name has no extension, so the path's ".mp4" must come from the provider's type,
    // video/mp4.
    val video = pick(GalleryProvider.Item("clip", "video/mp4", byteArrayOf(4)))!![1] as Map<*, *>
    assertEquals("video/mp4", video["mimeType"])
    assertTrue((video["path"] as String).endsWith(".mp4"))
  }

  @Test
  fun backingOutRepliesNullAndANewerPickReplacesTheOlder() {
    assertEquals(listOf("success", null), pick(null))
    val older = pick()
    // This consumes the older pick's started activity so that choose answers the newer one.
    shadowOf(activity).nextStartedActivityForResult
    assertEquals("success", pick(GalleryProvider.Item("a.png", null, byteArrayOf(1)))!![0])
    // The older pick's result was replaced, so it is never answered.
    assertNull(older.outcome)
  }

  @Test
  fun rejectionsReplyTheirMessagesAndLeaveNoFile() {
    fun failure(item: GalleryProvider.Item) = pick(item)!!.also { assertEquals("gallery_read_failed", it[1]) }[2]
    // One byte over 256 MiB, just past the limit the message states.
    val tooLarge = GalleryProvider.Item("big.jpg", "image/jpeg", byteArrayOf(1), 256L * 1024 * 1024 + 1)
    assertEquals("所选文件过大，请选择256MB以内的照片或视频后重试", failure(tooLarge))
    assertEquals("请选择照片或视频后重试", failure(GalleryProvider.Item("notes.txt", null, byteArrayOf(1))))
    assertEquals("相册文件为空，请重新选择后重试", failure(GalleryProvider.Item("empty.png", null, byteArrayOf())))
    assertEquals("无法读取相册文件，请重新选择后重试", failure(GalleryProvider.Item("gone.png", null, null)))
    // None of the rejected picks leaves a copy behind.
    assertEquals(emptyList<String>(), files())
  }

  @Test
  fun sourceFilesOlderThanADayAreRemovedBeforeACopy() {
    val dir = File(activity.cacheDir, "chat_gallery").apply { mkdirs() }
    // A day plus one minute ago, just past a one-day cutoff.
    val dayAgo = System.currentTimeMillis() - 86_400_000L - 60_000L
    val stale = File(dir, "source-old.jpg").apply { writeText("x"); setLastModified(dayAgo) }
    val other = File(dir, "other.jpg").apply { writeText("x"); setLastModified(dayAgo) }
    val fresh = File(dir, "source-new.jpg").apply { writeText("x") }
    pick(GalleryProvider.Item("a.png", null, byteArrayOf(1)))
    assertFalse(stale.exists())
    // Only old files named "source-" are removed; the old file without that prefix and the new one
    // stay.
    assertTrue(other.exists() && fresh.exists())
  }

  @Test
  fun teardownCancelsThePickAndDropsTheLateCopy() {
    val reply = pick()
    choose(GalleryProvider.Item("a.png", null, byteArrayOf(1)))
    // Joining the thread ensures the copy has finished before destroy runs.
    activity.picker.pendingThread!!.join()
    controller.destroy()
    // Destroy answers with a cancellation even though the copy already finished.
    assertEquals(listOf("error", "gallery_cancelled", "相册选择已取消，请重试", null), reply.outcome)
    // Idling runs the main-thread work that removes the channel handler and deletes the late copy.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse("tianhu/chat_gallery" in activity.engine.executor.messenger.handlers)
    assertEquals(emptyList<String>(), files())
  }
}
