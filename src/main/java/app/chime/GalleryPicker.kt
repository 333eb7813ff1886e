/*
 * Holds the state of one gallery pick served over the "tianhu/chat_gallery" channel: the reply
 * still awaiting an answer and the thread copying the picked file. Main-thread replies check
 * pendingResult first, so clearing it here silences late replies.
 */
package app.chime

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.hengrui.tianhu_app.MainActivity

import java.io.File

import channel.CallChannel
import platform.Messenger
import reply.ReplyCallback

class GalleryPicker(activity: MainActivity, messenger: Messenger) {
    var pendingResult: ReplyCallback? = null
    var pendingThread: Thread? = null
    val activity: Activity = activity
    val channel = CallChannel(messenger, "tianhu/chat_gallery")
    val mainHandler = Handler(Looper.getMainLooper())
    val cacheDir = File(activity.cacheDir, "chat_gallery")

    init {
        channel.setHandler(PickerCallHandler(1, this))
    }

    fun cancelPick() {
        channel.setHandler(null)
        // The caller is told right away, and the interrupt stops the copy loop before its next
        // read.
        pendingResult?.error("gallery_cancelled", "相册选择已取消，请重试", null)
        pendingResult = null
        pendingThread?.interrupt()
        pendingThread = null
    }

}
