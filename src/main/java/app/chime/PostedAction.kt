/*
 * Runs one of several jobs chosen by kind, with untyped arguments cast back inside run. Kind 0 is
 * the main-thread end of a gallery pick started by GalleryTask. Kind 1 saves bytes through
 * MainActivity, and kind 2 fails a media-scan wait once. Kinds 3 to 5 forward an error to a result
 * wrapper, and the rest prewarm recording. Two extra constructors fix the argument order for
 * callers.
 */
package app.chime

import android.app.Activity
import android.os.Build
import android.util.Log

import channel.ChannelResult

import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.hengrui.tianhu_app.MainActivity

import reply.ReplyCallback

import session.RecordingHost

import ui.MainThreadResult

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import org.webrtc.audio.AudioProcessingOptions
import org.webrtc.audio.JavaAudioDeviceModule

// Runnable whose work is selected by [kind]; the other fields carry that work's arguments.
class PostedAction(
  val kind: Int,
  val owner: Any?,
  val extra: Any?,
  val result: Any?,
  val tag: Any?,
) : Runnable {

  /**
   * Maps (activity, bytes, name, callback) to kind 1, with the name in tag and the callback in
   * result.
   */
  constructor(owner: MainActivity, extra: ByteArray, tag: String, result: ReplyCallback) :
    this(1, owner, extra, result, tag)

  override fun run() {
    when (kind) {
      // picker, result, copiedFile, mimeType
      0 -> {
        val picker = owner as GalleryPicker
        val mimeType = tag as String?
        val channelResult = extra as ChannelResult
        val copiedFile = result as File
        // Only the pick that is still pending receives the path. A copy that finishes after a
        // cancel or a newer pick is deleted at once instead of waiting for the 24-hour sweep.
        if (picker.pendingResult === channelResult) {
          picker.pendingResult = null
          picker.pendingThread = null
          channelResult.success(mapOf(
            "path" to copiedFile.absolutePath,
            "mimeType" to mimeType,
          ))
        } else {
          copiedFile.delete()
        }
      }

      // activity, payload, saveName, promise
      1 -> {
        val activity = owner as MainActivity
        val payload = extra as ByteArray
        val saveName = tag as String
        val promise = result as ReplyCallback
        try {
          // On Q (API 29) and up the save finishes here and success is posted to the UI thread.
          // The older path receives the callback and replies itself. An exception from either path
          // is reported on the UI thread.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.saveToMediaStore(saveName, payload)
            activity.runOnUiThread(SuccessReply(promise, 0))
          } else {
            activity.saveToLegacyStorage(payload, saveName, promise)
          }
        } catch (e: Throwable) {
          activity.runOnUiThread(ErrorReply(promise, e, 0))
        }
      }

      // completed, file, activity, promise
      2 -> {
        val completed = owner as AtomicBoolean
        val file = extra as Ref.ObjectRef<File>
        val activity: Activity = result as MainActivity
        val promise = tag as ReplyCallback
        // Only the first compareAndSet on this flag wins. If the flag is already true, this
        // timeout does nothing; otherwise it deletes the file and reports the timeout.
        if (completed.compareAndSet(false, true)) {
          file.element.delete()
          activity.runOnUiThread(ErrorReply(promise, IllegalStateException("Media scan timed out"), 0))
        }
      }

      // mainThreadResult, errorCode, errorMessage, errorDetails
      3 -> {
        val mainThreadResult = owner as MainThreadResult
        // Error code is read from tag, message from extra and details from result, matching the
        // constructor that takes kind last.
        mainThreadResult.result.error(tag as String?, extra as String?, result)
      }

      // anyThreadResult, errorCode, errorMessage, errorDetails
      4 -> AnyThreadResult.a(owner as AnyThreadResult, tag as String?, extra as String?, result)

      // anyThreadSink, errorCode, errorMessage, errorDetails
      5 -> AnyThreadSink.b(owner as AnyThreadSink, tag as String?, extra as String?, result)

      // module, parameters, promise, startRecordingTask
      else -> {
        val module = owner as JavaAudioDeviceModule
        val parameters = extra as AudioProcessingOptions
        val promise = result as RecordingHost
        val startRecordingTask = tag as ReplyCallback
        val handler = promise.handler
        try {
          module.prewarmRecording(parameters)
          handler.post(SuccessReply(startRecordingTask, 2))
        } catch (e: Throwable) {
          // A failed prewarm is only logged. It is still answered with SuccessReply (variant 3),
          // so starting the recording continues.
          Log.w("LiveKitPlugin", "Failed to prewarm local recording, continuing without it", e)
          handler.post(SuccessReply(startRecordingTask, 3))
        }
      }
    }
  }

  /**
   * Takes kind last and keeps the (owner, code, message, details) order used by the
   * error-forwarding kinds 3 to 5.
   */
  constructor(owner: Any?, tag: String?, extra: String?, result: Any?, kind: Int) :
    this(kind, owner, extra, result, tag)
}
