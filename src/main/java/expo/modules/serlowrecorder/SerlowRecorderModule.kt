package expo.modules.serlowrecorder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import app.audio.AudioPlayer
import app.audio.DurationReader
import app.audio.Segment

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.Queues
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileFilter

/**
 * The bridge between JavaScript and the native recording engine.
 *
 * It exposes permission checks, starting, pausing, resuming and stopping a recording,
 * highlights, segment listing, encoding and cutting of WAV segments, and playback.
 *
 * Events are posted to JavaScript on the main thread through [handler].
 *
 * Lifecycle notes:
 *  - Only one recording may be active at a time.
 *  - When [RecorderService] asks to stop, the finished summary is delivered as an
 *    `onState` event with `reason = "notification"`.
 *  - On destroy the player is stopped and the active recording is finished.
 */
class SerlowRecorderModule : Module() {
  private var recorder: RecordingSession? = null
  private var player: AudioPlayer? = null
  // Posts events and tasks to the main thread.
  private val handler = Handler(Looper.getMainLooper())

  private fun postEvent(name: String, body: Map<String, Any?>?) {
    // Every event goes through the main-thread queue in the order it was posted, whichever thread
    // raised it.
    handler.post { sendEvent(name, body) }
  }

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /** Accepts either a `file:` URI or a bare path, returning a filesystem path. */
  private fun toFilePath(uriOrPath: String): String =
    if (uriOrPath.startsWith("file:")) Uri.parse(uriOrPath).path ?: uriOrPath else uriOrPath

  /** Stops the current recording, releases its service, and returns its summary. */
  @Synchronized
  private fun finishRecording(): Map<String, Any?>? {
    val rec = recorder ?: return null
    val files = rec.stop()
    // Calls run one at a time, and the field is cleared only after stop() returns. A second call,
    // such as a notification stop during or after a JavaScript stop, then finds null and returns
    // without stopping anything twice.
    recorder = null
    stopRecorderService()
    return buildSummary(rec, files)
  }

  /** Asks [RecorderService] to stop. */
  private fun stopRecorderService() {
    context.stopService(Intent(context, RecorderService::class.java))
  }

  /**
   * Builds the summary map that describes a finished recording:
   * `{ durationMs, segments: [{ name, durationMs }] }`.
   */
  private fun buildSummary(session: RecordingSession, files: List<File>): Map<String, Any?> {
    // Files that no longer exist are left out of the segment list. durationMs is still the
    // session's elapsed time.
    return mapOf(
      "durationMs" to session.getElapsedMillis().toDouble(),
      "segments" to files.filter { it.exists() }.map { file ->
        mapOf("name" to file.name, "durationMs" to DurationReader.durationMs(file, RecordingSession.SAMPLE_RATE).toDouble())
      }
    )
  }

  override fun definition() = ModuleDefinition {
    Name("SerlowRecorder")
    Events(
      "onLevel",     // Microphone level and elapsed time
      "onState",     // Recording state changes and final summaries
      "onHighlight", // Saved highlights
      "onSegment",   // Completed segments
      "onPlayback"   // Playback position
    )

    /** Checks whether the microphone permission has been granted. */
    AsyncFunction("getPermission") { promise: Promise ->
      Permissions.getPermissionsWithPermissionsManager(appContext.permissions, promise, Manifest.permission.RECORD_AUDIO)
    }

    /** Requests the microphone permission and resolves with the result. */
    AsyncFunction("requestPermission") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, Manifest.permission.RECORD_AUDIO)
    }

    /** Starts a new recording in the foreground service and returns `{ startedAt }`. */
    AsyncFunction("start") { title: String, directory: String, segmentSeconds: Int, preRollSeconds: Double, clipSeconds: Double ->
      check(recorder == null) { "A recording is already running." }
      check(
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
      ) { "Serlow does not have the microphone permission." }

      // Start the service before capture begins.
      val startService = Intent(context, RecorderService::class.java).putExtra(RecorderService.EXTRA_TITLE, title)
      // From API 26 onward, a service started this way must be started with
      // startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        context.startForegroundService(startService)
      else
        context.startService(startService)
      // The callback is registered before the session exists. A stop request that arrives before
      // recorder is assigned finds null in finishRecording, and nothing is posted.
      RecorderService.setStopCallback(ServiceStopCallback(this@SerlowRecorderModule))

      val session = RecordingSession(
        context, File(toFilePath(directory)), segmentSeconds,
        preRollSeconds, clipSeconds, RecorderEventListener(this@SerlowRecorderModule)
      )
      // If capture fails to start, the service that was just started is stopped again. recorder
      // stays null, so a later start is not blocked by the check above.
      try {
        session.start()
      } catch (error: Exception) {
        stopRecorderService()
        throw error
      }
      recorder = session
      // startedAt is wall-clock time, taken only after capture has started.
      mapOf("startedAt" to System.currentTimeMillis().toDouble())
    }

    // Pause and resume the active recording, if any.
    Function("pause") { recorder?.pause("user") }
    Function("resume") { recorder?.resume() }

    /** Marks a highlight for `id` and returns `{ atMs, preMs }`, or null without a result. */
    Function("highlight") { id: String ->
      val clip = recorder?.startHighlight(id) ?: return@Function null
      // Multiplying before dividing keeps millisecond precision at 16000 samples per second. For
      // example, startOffset 24000 gives 24000 * 1000 / 16000 = 1500 ms.
      val atMs = clip.startOffset * 1000 / RecordingSession.SAMPLE_RATE
      mapOf(
        "atMs" to atMs.toDouble(),
        "preMs" to (clip.preroll.size * 1000L / RecordingSession.SAMPLE_RATE).toDouble()
      )
    }

    /** Stops the active recording and returns its summary, or null if none is running. */
    AsyncFunction("stop") { finishRecording() }

    /** Returns the live status. */
    Function("status") {
      val session = recorder
      // With no session, the status is "idle" with zero elapsed time and zero count.
      mapOf(
        "state" to (session?.getState() ?: "idle"),
        "elapsedMs" to (session?.getElapsedMillis() ?: 0L).toDouble(),
        "pendingHighlights" to (session?.getPendingHighlightCount() ?: 0)
      )
    }

    // Lists the stored segments of a directory and returns their durations.
    AsyncFunction("repair") { directory: String ->
      val segments = File(toFilePath(directory)).listFiles(FileFilter { f ->
        f.name.startsWith("seg-") && f.name.endsWith(".wav")
      })?.sortedBy { it.name }.orEmpty()
      // Files are sorted by name, so the segment order follows the seg- file names. A missing or
      // unreadable directory gives an empty list.
      val descriptors = segments.map { file ->
        val ms = DurationReader.repair(file, RecordingSession.SAMPLE_RATE)
        mapOf("name" to file.name, "durationMs" to ms.toDouble())
      }
      // Map values are Any?, so each duration is cast back to Double. With no segments the total
      // is 0.0.
      mapOf("durationMs" to descriptors.sumOf { it["durationMs"] as Double }, "segments" to descriptors)
    }

    // Encodes a range of the given segments into an output file.
    AsyncFunction("encode") { paths: List<String>, start: Double, end: Double, output: String ->
      val rendered = AudioCutter.instance.encodeToAac(
        paths.map { File(toFilePath(it)) },
        start.toLong(), end.toLong(),
        File(toFilePath(output)), RecordingSession.SAMPLE_RATE
      )
      mapOf(
        "bytes" to rendered.bytes.toDouble(),
        "durationMs" to rendered.durationMs.toDouble(),
        "gain" to rendered.gain.toDouble()
      )
    }

    // Cuts a range of the given segments into an output WAV file.
    AsyncFunction("cutWav") { paths: List<String>, start: Double, end: Double, output: String ->
      val rendered = AudioCutter.instance.cutPcm(
        paths.map { File(toFilePath(it)) },
        start.toLong(), end.toLong(),
        File(toFilePath(output)), RecordingSession.SAMPLE_RATE
      )
      mapOf("bytes" to rendered.bytes.toDouble(), "durationMs" to rendered.durationMs.toDouble(), "gain" to rendered.gain.toDouble())
    }

    // Creates the player on first use and keeps it for later calls.
    AsyncFunction("play") { paths: List<String>, globalStart: Double, globalEnd: Double? ->
      val p = player ?: AudioPlayer(PlaybackListener(this@SerlowRecorderModule)).also { player = it }
      p.play(
        paths.map { toFilePath(it) },
        globalStart.toLong(),
        globalEnd?.toLong()
      )
    }.runOnQueue(Queues.MAIN)

    // Stops playback on the main thread.
    Function("stopPlayback") {
      // This returns at once, and the player is stopped later on the main thread.
      handler.post(StopTask(this@SerlowRecorderModule))
    }

    OnDestroy {
      // Playback is stopped before the recording is finished and its service released.
      player?.stop()
      finishRecording()
    }
  }

  /** Forwards recording events to JavaScript on the main thread. */
  class RecorderEventListener(private val module: SerlowRecorderModule) : RecordingSession.SessionListener {
    override fun onLevel(level: Double, elapsedMs: Long) {
      module.postEvent("onLevel", mapOf("level" to level, "elapsedMs" to elapsedMs.toDouble()))
    }

    override fun onSegmentClosed(file: File, durationMs: Long) {
      module.postEvent(
        "onSegment",
        mapOf("file" to file.name, "durationMs" to durationMs.toDouble())
      )
    }

    override fun onHighlightWritten(clip: Segment, file: File) {
      module.postEvent(
        "onHighlight",
        mapOf(
          "id" to clip.id,
          "file" to file.name,
          "atMs" to (clip.startOffset * 1000L / RecordingSession.SAMPLE_RATE).toDouble(),
          "startMs" to (clip.prerollStart * 1000L / RecordingSession.SAMPLE_RATE).toDouble(),
          "endMs" to (clip.endOffset * 1000L / RecordingSession.SAMPLE_RATE).toDouble()
        )
      )
    }

    override fun onStateChanged(state: String, reason: String?) {
      // A "stopped" change is not forwarded here. The stopped event that carries the summary is
      // posted by StoppedStateTask, so forwarding this one would give JavaScript a second
      // "stopped" without a summary.
      if (state != "stopped")
        module.postEvent("onState", mapOf("state" to state, "reason" to reason))
    }
  }

  /** Forwards playback position updates. */
  class PlaybackListener(private val module: SerlowRecorderModule) : (Long, Boolean) -> Unit {
    override fun invoke(positionMs: Long, playing: Boolean) {
      // Unlike the recording events, this is sent directly rather than posted through handler.
      module.sendEvent("onPlayback", mapOf("positionMs" to positionMs.toDouble(), "playing" to playing))
    }
  }

  /**
   * Called by [RecorderService] to end the recording. The summary reaches
   * JavaScript through an `onState` event with `reason = "notification"`.
   */
  class ServiceStopCallback(private val module: SerlowRecorderModule) : () -> Unit {
    override fun invoke() {
      postStopped()
    }

    /** Finishes the recording on the main thread. */
    private fun postStopped() {
      module.handler.post(StoppedStateTask(module))
    }

    class StoppedStateTask(private val module: SerlowRecorderModule) : Runnable {
      override fun run() {
        val summary = module.finishRecording()
        // Null means JavaScript already stopped the recording, so no summary event is sent.
        if (summary != null) {
          module.postEvent(
            "onState",
            mapOf("state" to "stopped", "reason" to "notification", "summary" to summary)
          )
        }
      }
    }
  }

  /** Stops playback. */
  class StopTask(private val module: SerlowRecorderModule) : Runnable {
    override fun run() {
      module.player?.stop()
    }
  }
}
