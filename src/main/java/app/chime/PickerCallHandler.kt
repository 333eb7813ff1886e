package app.chime

import android.content.Intent

import channel.ChannelResult
import channel.MethodCall
import channel.MethodCallHandler

import com.hengrui.tianhu_app.MainActivity

// Channel handler whose calls are selected by [kind]: 0 saves to the gallery, 1 picks from it.
class PickerCallHandler(
  val kind: Int,
  val owner: Any?,
) : MethodCallHandler {

  override fun onMethodCall(call: MethodCall, result: ChannelResult) {
    when {
      // activity
      kind == 0 && call.method == "saveToGallery" -> {
        val activity = owner as MainActivity
        Thread(PostedAction(activity, call.argument<ByteArray>("bytes"), call.argument<String>("name"), result)).start()
      }

      // picker; a newer pick replaces the pending one
      kind == 1 && call.method == "pick" -> {
        val picker = owner as GalleryPicker
        picker.pendingResult = result
        val intent = Intent(Intent.ACTION_GET_CONTENT)
          .setType("*/*")
          .addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        picker.activity.startActivityForResult(intent, 1)
      }

      else -> result.notImplemented()
    }
  }
}
