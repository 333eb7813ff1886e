/*
 * Runs PostedAction and GalleryTask with kind codes other than the gallery ones, passing fake
 * collaborators and checking what each kind does to them. Every test calls run() on the test
 * thread. Anything a kind posts to mainHandler takes effect only when the main looper is idled,
 * either directly or through Reply.await. Static state such as SDK_INT and the audio device
 * registry's counters is set by hand and, where it matters, restored.
 */
package app.chime

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import audiotrack.AudioDeviceRegistry

import collect.ListBuilder

import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import org.amazon.chime.webrtc.EglRenderer
import org.amazon.chime.webrtc.VideoFileRenderer
import org.amazon.chime.webrtc.VideoFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.webrtc.audio.AudioProcessingOptions
import org.webrtc.audio.JavaAudioDeviceModule

import platform.LegacyAudioSwitch
import platform.ModernAudioSwitch

import player.PeriodQueue
import player.PlayerEngine
import player.QueueCollector

import session.AudioSettings
import session.AudioSwitchManager
import session.DeviceSelection
import session.RecordingHost

import source.PeriodId

import texture.PlayerHost
import texture.PlaylistEntry
import texture.RenderPipeline
import texture.StreamWriter
import texture.TexturePlayer

import tracking.QueueTracker

import ui.MainThreadResult

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
  /**
   * Under Robolectric, posts to this handler stay queued until the test idles the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  @Test
  fun errorRepliesReachTheWrappedResultAndSink() {
    val mainThread = Reply()
    val anyThread = Reply()
    val sink = Sink()
    // The kind is the last argument; kinds 3, 4 and 5 send the same error to each of three result
    // wrappers.
    PostedAction(MainThreadResult(mainThread), "c3", "m3", "d3", 3).run()
    PostedAction(AnyThreadResult(anyThread), "c4", "m4", "d4", 4).run()
    PostedAction(AnyThreadSink(sink), "c5", "m5", "d5", 5).run()
    assertEquals(listOf("error", "c3", "m3", "d3"), mainThread.outcome)
    assertEquals(listOf("error", "c4", "m4", "d4"), anyThread.outcome)
    // The sink receives the error as a map, the form Sink.error builds.
    assertEquals(listOf(mapOf("code" to "c5", "message" to "m5", "details" to "d5")), sink.events)
  }

  @Test
  fun recordingPrewarmsAndStopsWithRepliesOnTheHostHandler() {
    val module = JavaAudioDeviceModule()
    val host = RecordingHost(mainHandler)
    val options = AudioProcessingOptions()
    // Kind 6 prewarms with the options and replies through the host's handler, which is why await,
    // which idles the looper, is needed.
    fun prewarm() = Reply().also { PostedAction(6, module, options, host, it).run() }.await()
    fun stop() = Reply().also { GalleryTask(module, host, it, 8).run() }.await()
    assertEquals(listOf("success", true), prewarm())
    assertSame(options, module.prewarmedWith)
    assertEquals(listOf("success", null), stop())
    // A second stop finds nothing recording, so the stop-recording error code from ErrorReply kind
    // 1 comes back.
    assertEquals(listOf("error", "stop_recording_failed", "Recording not started", null), stop())
    module.recording = true
    // When the module is already recording, prewarm answers false, which is SuccessReply kind 3,
    // "continuing without prewarm".
    assertEquals(listOf("success", false), prewarm())
  }

  @Test
  fun audioSwitchIsBuiltAndStartedOnceByApiLevel() {
    val context = RuntimeEnvironment.getApplication()
    val settings = AudioSettings()
    val selection = DeviceSelection(listOf("speaker"))
    val manager = AudioSwitchManager(context)
    // Kind 7 runs twice, yet startCount stays 1, so the second run reuses the switch the first one
    // built and started.
    repeat(2) { GalleryTask(manager, settings, selection, 7).run() }
    val modern = manager.audioSwitch as ModernAudioSwitch
    assertSame(settings, modern.settings)
    assertEquals(com.cloudwebrtc.webrtc.audio.b::class.java, modern.deviceListener!!.javaClass)
    assertEquals(1, modern.startCount)
    assertEquals(listOf("speaker"), modern.preferred)
    // At API 30 a fresh manager builds the legacy switch; the finally block restores 35 so later
    // tests see the default level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val legacy = AudioSwitchManager(context)
      GalleryTask(legacy, settings, selection, 7).run()
      assertTrue(legacy.audioSwitch is LegacyAudioSwitch)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun queueTrackingFollowsTheBuiltPeriods() {
    val a = PeriodId("a")
    val b = PeriodId("b")
    val tracker = QueueTracker()
    val queue = PeriodQueue(QueueCollector(tracker, PlayerEngine(listOf("a", "b"), "b")))
    // Kind 3 feeds the built periods a and b, with b as the current one, through the collector
    // into the tracker.
    GalleryTask(queue, ListBuilder(a, b), b, 3).run()
    assertEquals(listOf(a, b), tracker.queue)
    // The playing period is the first built period, the reading period is the last, and the
    // current period is the one passed in.
    assertEquals(listOf(a, b, b), listOf(tracker.playingPeriod, tracker.readingPeriod, tracker.currentPeriod))
    assertEquals(setOf(a, b), tracker.timelines.keys)
    // An empty queue keeps the playing and reading periods, and a current period is kept.
    tracker.currentPeriod = a
    GalleryTask(queue, ListBuilder(), null, 3).run()
    assertEquals(emptyList<PeriodId>(), tracker.queue)
    assertEquals(listOf(a, b, a), listOf(tracker.playingPeriod, tracker.readingPeriod, tracker.currentPeriod))
  }

  @Suppress("DEPRECATION")
  private fun track(flush: () -> Unit) =
    object : AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024, MODE_STREAM) {
      override fun flush() = flush()
    }

  @Test
  fun audioTrackReleaseTellsALiveListenerAndTheLastShutsTheExecutorDown() {
    val executor = Executors.newSingleThreadExecutor()
    // With two references, the first release leaves the executor running and the second, dropping
    // the count to 0, shuts it down.
    AudioDeviceRegistry.refCount = 2
    AudioDeviceRegistry.executor = executor
    var told = 0
    GalleryTask(track {}, mainHandler, ReleaseListener { told++ }, 4).run()
    // The listener is told through mainHandler, so it runs only once the looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, told)
    assertFalse(executor.isShutdown)
    val ended = HandlerThread("ended").apply { start() }
    val endedHandler = Handler(ended.looper)
    // The handler's looper has quit, so anything posted to it is dropped and the listener is never
    // told (told stays 1).
    ended.quit()
    ended.join()
    val failing = track { throw IllegalStateException("flush failed") }
    // The exception from flush still escapes run, yet the checks below show the count reached 0
    // and the executor was shut down and cleared.
    assertThrows(IllegalStateException::class.java) { GalleryTask(failing, endedHandler, ReleaseListener { told++ }, 4).run() }
    assertEquals(1, told)
    assertEquals(0, AudioDeviceRegistry.refCount)
    assertTrue(executor.isShutdown)
    assertNull(AudioDeviceRegistry.executor)
  }

  @Test
  fun textureFrameIsStoredByIndexAndRefreshRunsEitherWay() {
    val pipeline = RenderPipeline()
    val player = TexturePlayer(PlayerHost(pipeline))
    // Index 0 with a null frame only sets the url and leaves the state clean.
    GalleryTask(player, "u1", PlaylistEntry(0, null), 5).run()
    assertEquals("u1", pipeline.currentUrl)
    assertFalse(pipeline.state.dirty)
    val frame = Any()
    GalleryTask(player, "u2", PlaylistEntry(3, frame), 5).run()
    assertSame(frame, pipeline.state.cache.store.framesByIndex[3])
    assertTrue(pipeline.state.dirty)
    // One refresh per run, so refresh happens whether or not a frame was stored.
    assertEquals(2, pipeline.state.refreshes)
  }

  @Test
  fun streamWriteDeliversBytesAndIgnoresAFailingStream() {
    val output = ByteArrayOutputStream()
    GalleryTask(StreamWriter(output), byteArrayOf(1, 2), null, 6).run()
    assertArrayEquals(byteArrayOf(1, 2), output.toByteArray())
    val failing = object : OutputStream() {
      override fun write(b: Int) = throw IOException("closed")
    }
    // There is no assertion here; the test passes only if the IOException from the stream does not
    // escape run.
    GalleryTask(StreamWriter(failing), byteArrayOf(1), null, 6).run()
  }

  @Test
  fun rendererCallbacksReachTheirRenderers() {
    // Each of the three listener kinds, 9, 11 and 12, must count the latch down once for it to
    // reach 0.
    val latch = CountDownLatch(3)
    GalleryTask(EglRenderer(), latch, object : EglRenderer.FrameListener {}, 9).run()
    GalleryTask(org.webrtc.EglRenderer(), latch, object : org.webrtc.EglRenderer.FrameListener {}, 11).run()
    GalleryTask(org.webrtc.EglRenderer(), latch, object : org.webrtc.EglRenderer.RenderListener {}, 12).run()
    assertEquals(0, latch.count)
    val chimeBuffer = VideoFrame.I420Buffer()
    val chimeFrame = VideoFrame(chimeBuffer)
    val chimeFile = VideoFileRenderer()
    // Kinds 10 and 13 hand the buffer to the file renderer and release the frame.
    GalleryTask(chimeFile, chimeBuffer, chimeFrame, 10).run()
    val buffer = org.webrtc.VideoFrame.I420Buffer()
    val frame = org.webrtc.VideoFrame(buffer)
    val file = org.webrtc.VideoFileRenderer()
    GalleryTask(file, buffer, frame, 13).run()
    assertEquals(listOf(chimeBuffer), chimeFile.buffers)
    assertEquals(listOf(buffer), file.buffers)
    assertTrue(chimeFrame.released && frame.released)
  }
}
