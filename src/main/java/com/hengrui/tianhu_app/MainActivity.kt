/*
 * Hosts the engine and, in onCreate, wires the chime plugin's method and event channels, the
 * gallery picker and the media-saver channel. The picker's pendingResult is shared state:
 * PickerCallHandler kind 1 sets it when a pick starts, and onActivityResult reads it to finish or
 * abandon the pick. A chosen uri is copied on a background GalleryTask thread, and onDestroy
 * cancels any pick still running. The two save methods write bytes either through MediaStore or
 * into the public Pictures folder followed by a media scan.
 */
package com.hengrui.tianhu_app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import app.chime.ChimePlugin
import app.chime.GalleryPicker
import app.chime.GalleryTask
import app.chime.PickerCallHandler
import app.chime.PostedAction
import app.chime.SuccessReply

import channel.CallChannel

import platform.FlutterEngine

import reply.ReplyCallback

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/** The launcher activity: hosts the engine and registers every channel. */
class MainActivity : Activity() {
  val engine = FlutterEngine()
  lateinit var plugin: ChimePlugin
  lateinit var picker: GalleryPicker

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The plugin must exist before its two channels get handlers, and the picker registers itself
    // on the engine's messenger.
    plugin = ChimePlugin(this, engine)
    plugin.methodChannel.setHandler(plugin)
    plugin.eventChannel.setStreamHandler(plugin)
    picker = GalleryPicker(this, engine.executor.messenger)
    // Kind 0 with this activity as owner is what lets PickerCallHandler cast its owner to
    // MainActivity for saveToGallery.
    CallChannel(engine.executor.messenger, "tianhu/media_saver").setHandler(PickerCallHandler(0, this))
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // With no pending result, no pick is in progress and the activity result is ignored;
    // requestCode is not checked.
    val result = picker.pendingResult ?: return
    val uri = data?.data
    // A null uri means the user backed out, so the pick ends with a null success; GalleryTest
    // expects ["success", null].
    if (uri == null) {
      picker.pendingResult = null
      result.success(null)
      return
    }
    // The copy runs off the main thread, and the thread is kept on the picker so cancelPick and
    // the tests can reach it.
    picker.pendingThread = Thread(GalleryTask(picker, uri, result, 0)).also { it.start() }
  }

  override fun onDestroy() {
    // Cancelling before super.onDestroy answers a pending pick with gallery_cancelled, as
    // GalleryTest's teardown test checks.
    picker.cancelPick()
    super.onDestroy()
  }

  /** Inserts [bytes] into the MediaStore image or video collection, by the type of [name]. */
  fun saveToMediaStore(name: String, bytes: ByteArray) {
    val mimeType = mimeTypeOf(name)
    // For example, "b.mp4" maps to video/mp4 and goes to the Video collection, while any other
    // type, including an unknown one (null), goes to Images.
    val collection = if (mimeType?.startsWith("video/") == true) {
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val values = ContentValues()
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
    // A null insert result becomes an IllegalStateException through error(), which surfaces as a
    // save failure.
    val uri = contentResolver.insert(collection, values) ?: error("MediaStore insert failed")
    (contentResolver.openOutputStream(uri) ?: error("MediaStore write failed")).use { it.write(bytes) }
  }

  /**
   * Writes [bytes] into the public Pictures folder and scans the file; the scan's completion or the
   * timeout (PostedAction kind 2), whichever comes first, answers [promise].
   */
  fun saveToLegacyStorage(bytes: ByteArray, name: String, promise: ReplyCallback) {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    dir.mkdirs()
    // The file sits in a Ref holder so the posted timeout action can reach it; SaveTest shows the
    // timeout deletes it.
    val file = Ref.ObjectRef<File>()
    file.element = File(dir, name)
    file.element.writeBytes(bytes)
    // Only one of the scan callback and the timeout wins this compareAndSet, so the promise is
    // answered only once.
    val completed = AtomicBoolean(false)
    // The scan callback is not assumed to run on the main thread, so the success reply is posted
    // there with runOnUiThread.
    MediaScannerConnection.scanFile(this, arrayOf(file.element.absolutePath), arrayOf(mimeTypeOf(name))) { _, _ ->
      if (completed.compareAndSet(false, true)) runOnUiThread(SuccessReply(promise, 0))
    }
    // Runs on the main looper after SCAN_TIMEOUT_MS; if the scan has not finished by then,
    // SaveTest sees "Media scan timed out".
    Handler(Looper.getMainLooper()).postDelayed(PostedAction(2, completed, file, this, promise), SCAN_TIMEOUT_MS)
  }

  /**
   * Only the text after the last dot, lowercased, is looked up; "IMG.JPG" becomes "jpg", and a
   * name with no dot gives an empty extension.
   */
  private fun mimeTypeOf(name: String) =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())

  companion object {
    // Ten seconds, in milliseconds; SaveTest idles the looper for exactly this long.
    const val SCAN_TIMEOUT_MS = 10_000L
  }
}
