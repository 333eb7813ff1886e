/*
 * Runs one of several small jobs chosen by kind, with its arguments passed untyped in owner,
 * payload and target and cast back inside run. Kind 0 copies a picked gallery Uri into the
 * picker's cache directory on the thread that runs it. It then posts either a PostedAction success
 * or a kind 1 GalleryTask error to the picker's main handler. Both of those replies compare
 * picker.pendingResult with their own result before answering, so a cancelled or replaced pick
 * gets no second reply. The other kinds send plugin events, rebuild queue tracking, release an
 * audio track, set up audio routing, stop recording or pass frames to renderers.
 */
package app.chime

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import audiotrack.AudioDeviceRegistry

import channel.ChannelResult

import collect.FrozenList
import collect.ListBuilder

import dispatch.MessageTask

import logging.SwitchLogger

import platform.AudioDeviceManager
import platform.AudioDeviceSwitch
import platform.LegacyAudioSwitch
import platform.ModernAudioSwitch

import player.PeriodQueue
import player.PlayerEngine

import reply.ReplyCallback

import scanning.DeviceScanner

import session.AudioSettings
import session.AudioSwitchManager
import session.DeviceSelection
import session.RecordingHost

import source.PeriodId

import texture.PlaylistEntry
import texture.RenderPipeline
import texture.StreamWriter
import texture.TexturePlayer

import tracking.QueueTracker

import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.util.concurrent.CountDownLatch

import org.amazon.chime.webrtc.EglRenderer
import org.amazon.chime.webrtc.VideoFileRenderer
import org.amazon.chime.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule

// Runnable whose work is selected by [kind]; the other fields carry that work's arguments.
class GalleryTask(
  val owner: Any?,
  val payload: Any?,
  val target: Any?,
  val kind: Int,
) : Runnable {

  /**
   * Builds the kind 1 error reply; note the swap: the result goes into target and the exception
   * into payload.
   */
  constructor(owner: GalleryPicker, target: ChannelResult, payload: Exception) :
    this(owner, payload, target, 1)

  override fun run() {
    when (kind) {
      // picker, uri, result
      0 -> copyPickedFile()

      // picker, result, exception — on error, only if still the active request
      1 -> {
        val picker = owner as GalleryPicker
        val result = target as ChannelResult
        val error = payload as Exception
        // Identity check: after cancelPick or a newer pick, pendingResult no longer holds this
        // result, so the error is dropped; cancelPick has already replied.
        if (picker.pendingResult !== result) return
        picker.pendingResult = null
        picker.pendingThread = null
        result.error(
          "gallery_read_failed",
          error.message ?: "无法读取相册文件，请重新选择后重试",
          null,
        )
      }

      // eventType, message, plugin
      2 -> {
        val eventType = owner as String?
        val message = payload as String?
        val plugin = target as ChimePlugin
        // "type" is always present and "message" only when non-null; with no eventSink set,
        // nothing is sent.
        val map = mutableMapOf<String, Any?>("type" to eventType)
        if (message != null) map["message"] = message
        plugin.eventSink?.success(map)
      }

      // queue, list builder, reading period
      3 -> {
        val queue = owner as PeriodQueue
        val builder = payload as ListBuilder
        val readingPeriod = target as PeriodId?
        val collector = queue.collector
        // The built list is frozen into the tracker. With an empty list, playingPeriod and
        // readingPeriod keep their old values. With a non-empty list, readingPeriod must not be
        // null or the !! throws.
        val periods = builder.build()
        val tracker = collector.queueTracker
        val player = collector.player!!
        tracker.queue = FrozenList.copyOf(periods)
        if (!periods.isEmpty()) {
          tracker.playingPeriod = periods[0]
          tracker.readingPeriod = readingPeriod!!
        }
        // The current period is only looked up when none is set yet, using the queue and playing
        // period just assigned.
        if (tracker.currentPeriod == null) {
          tracker.currentPeriod = QueueTracker.findCurrentPeriod(
            player,
            tracker.queue,
            tracker.playingPeriod,
            tracker.period,
          )
        }
        tracker.updateTimelines((player as PlayerEngine).currentTimeline())
      }

      // audioTrack, handler, listener
      4 -> {
        val player = owner as AudioTrack
        val handler = payload as Handler
        val listener = target as ReleaseListener
        // The finally block runs even if flush or release throws, so the listener is still
        // notified and the reference count still drops.
        try {
          player.flush()
          player.release()
        } finally {
          // Posting to a handler whose looper thread has died would never run, so it is skipped.
          if (handler.looper.thread.isAlive) {
            handler.post(MessageTask(12, listener))
          }
          synchronized(AudioDeviceRegistry.lock) {
            // The count is decremented under the registry lock; the caller that brings it to zero
            // shuts down the shared executor and clears the field.
            if (--AudioDeviceRegistry.refCount == 0) {
              AudioDeviceRegistry.executor!!.shutdown()
              AudioDeviceRegistry.executor = null
            }
          }
        }
      }

      // texturePlayer, videoUrl, entry
      5 -> {
        val texturePlayer = owner as TexturePlayer
        val videoUrl = payload as String?
        val entry = target as PlaylistEntry
        val pipeline = texturePlayer.host.pipeline as RenderPipeline
        val state = pipeline.state
        pipeline.currentUrl = videoUrl
        val frame = entry.cachedFrame()
        // A cached frame is stored under the entry's index and the state is marked dirty; refresh
        // runs either way.
        if (frame != null) {
          val cache = state.cache
          val index = entry.index()
          cache.store.framesByIndex.put(index, frame)
          state.dirty = true
        }
        state.refresh()
      }

      // writer, bytes
      6 -> {
        val writer = owner as StreamWriter
        val bytes = payload as ByteArray?
        try {
          writer.output.write(bytes)
        } catch (e: Exception) {
        }
      }

      // manager, settings, selection
      7 -> {
        val plugin = owner as AudioSwitchManager
        val settings = payload as AudioSettings
        val state = target as DeviceSelection
        val preferredDevice = state.preferredDevices
        // The switch is built once and reused on later runs. API 31 (S) and up get
        // ModernAudioSwitch with a scanner on the main looper; older versions get
        // LegacyAudioSwitch. Config is applied before the listener is attached and the switch is
        // stored.
        var audioSwitch: AudioDeviceSwitch? = plugin.audioSwitch
        if (audioSwitch == null) {
          val context = plugin.context
          val focusListener = com.cloudwebrtc.webrtc.audio.c_2(1)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val preferredDevices = state.preferredDevices
            val logger = SwitchLogger(false)
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val deviceManager = AudioDeviceManager(context, logger, manager, focusListener)
            val handler = Handler(Looper.getMainLooper())
            val scanner = DeviceScanner(manager, handler, logger)
            audioSwitch = ModernAudioSwitch(context, focusListener, scanner, logger, preferredDevices, deviceManager, 0)
          } else {
            audioSwitch = LegacyAudioSwitch(context, false, focusListener, preferredDevice)
          }
          AudioSwitchManager.applyConfig(audioSwitch, settings)
          audioSwitch.setListener(com.cloudwebrtc.webrtc.audio.b(1))
          plugin.audioSwitch = audioSwitch
        }
        // The started flag keeps start and setPreferredDevices to the first run only, even when
        // the switch already existed.
        if (!plugin.started) {
          audioSwitch.start()
          audioSwitch.setPreferredDevices(preferredDevice)
          plugin.started = true
        }
      }

      // module, promise, resultHolder
      8 -> {
        val module = owner as JavaAudioDeviceModule
        val promise = payload as RecordingHost
        val resultHolder = target as ReplyCallback
        val handler = promise.handler
        // Both outcomes are reported on the recording host's handler rather than on the calling
        // thread.
        try {
          module.requestStopRecording()
          handler.post(SuccessReply(resultHolder, 1))
        } catch (e: Throwable) {
          handler.post(ErrorReply(resultHolder, e, 1))
        }
      }

      // renderer, latch, listener
      9 -> {
        val renderer = owner as EglRenderer
        val latch = payload as CountDownLatch
        val listener = target as EglRenderer.FrameListener
        // Kinds 9 to 13 only unpack their three arguments and pass them on to the renderer
        // classes' static helpers.
        EglRenderer.b(renderer, latch, listener)
      }

      // renderer, buffer, frame
      10 -> {
        val renderer = owner as VideoFileRenderer
        val buffer = payload as VideoFrame.I420Buffer
        val frame = target as VideoFrame
        VideoFileRenderer.c(renderer, buffer, frame)
      }

      // renderer, latch, listener
      11 -> {
        val renderer = owner as org.webrtc.EglRenderer
        val latch = payload as CountDownLatch
        val listener = target as org.webrtc.EglRenderer.FrameListener
        org.webrtc.EglRenderer.f(renderer, latch, listener)
      }

      // renderer, latch, listener
      12 -> {
        val renderer = owner as org.webrtc.EglRenderer
        val latch = payload as CountDownLatch
        val listener = target as org.webrtc.EglRenderer.RenderListener
        org.webrtc.EglRenderer.b(renderer, latch, listener)
      }

      // renderer, buffer, frame
      else -> {
        val renderer = owner as org.webrtc.VideoFileRenderer
        val buffer = payload as org.webrtc.VideoFrame.I420Buffer
        val frame = target as org.webrtc.VideoFrame
        org.webrtc.VideoFileRenderer.d(renderer, buffer, frame)
      }
    }
  }

  private fun copyPickedFile() {
    val picker = owner as GalleryPicker
    val uri = payload as Uri
    val result = target as ChannelResult
    var targetFile: File? = null
    try {
      val cacheDir = picker.cacheDir
      val resolver = picker.activity.contentResolver
      var displayName = ""
      // The reported size lets an oversized file be rejected before any copying. The limit is 256
      // × 1024 × 1024 = 268,435,456 bytes. A missing or null SIZE column skips this check, and the
      // copy loop enforces the limit again. Throwing inside use still closes the cursor.
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
          if (cursor.moveToFirst()) {
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > 256L * 1024L * 1024L) {
              throw IllegalArgumentException("所选文件过大，请选择256MB以内的照片或视频后重试")
            }
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0) {
              cursor.getString(nameIndex)?.let { displayName = it }
            }
          }
        }
      // The display name only matters for this fallback. For "clip.MP4" the extension becomes
      // "mp4" and maps to video/mp4. A name with no dot gives "", so the lookup finds nothing and
      // the pick is rejected below.
      val mimeType = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          displayName.substringAfterLast('.', "").lowercase(),
        )
      if (mimeType == null || (!mimeType.startsWith("image/") && !mimeType.startsWith("video/"))) {
        throw IllegalArgumentException("请选择照片或视频后重试")
      }
      cacheDir.mkdirs()
      // Copies left over from earlier picks are swept on each run. Only files with the "source-"
      // prefix that are older than 24 h (86,400,000 ms) are deleted.
      val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
      cacheDir.listFiles()?.forEach { oldFile ->
        if (oldFile.name.startsWith("source-") && oldFile.lastModified() < cutoff) {
          oldFile.delete()
        }
      }
      // createTempFile adds a unique part after "source-", so concurrent or repeated picks never
      // collide and the sweep above still matches them. An unmapped MIME type gets the ".media"
      // suffix.
      val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "media"
      val file = File.createTempFile("source-", ".$extension", cacheDir)
      // This is set right after creation so the catch block can delete a partly written file.
      targetFile = file
      var copied = 0L
      resolver.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            // This is how cancelPick stops the copy. The InterruptedIOException reaches the catch
            // below, and the posted error is then dropped because pendingResult was already
            // cleared.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            // The check comes before the write, so the chunk that crosses the limit is never
            // written.
            if (copied > 256L * 1024L * 1024L) {
              throw IllegalArgumentException("所选文件过大，请选择256MB以内的照片或视频后重试")
            }
            output.write(buffer, 0, read)
          }
        }
      } ?: throw IllegalArgumentException("无法读取相册文件，请重新选择后重试")
      // A stream that opens but yields no bytes is reported as an empty file instead of returning
      // a zero-length copy.
      if (copied == 0L) {
        throw IllegalArgumentException("相册文件为空，请重新选择后重试")
      }
      // Argument order maps to PostedAction(kind 0, owner = picker, extra = result, result = file,
      // tag = mimeType).
      picker.mainHandler.post(PostedAction(0, picker, result, file, mimeType))
      return
    } catch (error: Exception) {
      targetFile?.delete()
      picker.mainHandler.post(GalleryTask(picker, result, error))
    }
  }
}
