package expo.modules.serlowrecorder

import app.audio.CaptureSession
import app.audio.DurationReader
import app.audio.RingBuffer
import app.audio.Segment
import app.audio.WavFileWriter

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.File
import java.util.ArrayList

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

// Owns one microphone session end to end, from the first buffer off the wire
// to the finished WAV files on disk.
//
// Every buffer is written to the segment files and is also offered to every
// open highlight.
internal class RecordingSession(
  private val context: Context,
  private val dir: File,
  segmentSeconds: Int,
  preRollSeconds: Double,
  clipSeconds: Double,
  private val listener: SessionListener
) {
  interface SessionListener {
    fun onSegmentClosed(file: File, durationMs: Long)

    fun onHighlightWritten(clip: Segment, file: File)

    fun onLevel(level: Double, elapsedMs: Long)

    fun onStateChanged(state: String, reason: String?)
  }

  /**
   * The length is at least one second. For example, 30 gives 480,000 samples, and 0 or a negative
   * value gives 16,000.
   */
  private val segmentSampleCount = max(1, segmentSeconds) * SAMPLE_RATE
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private var audioRecord: AudioRecord? = null
  private var recordingThread: Thread? = null
  @Volatile private var running = false
  @Volatile private var state = "idle"

  // Guards the segment and highlight state shared by the capture thread and
  // the callers of this session.
  private val lock = Any()

  /**
   * The length is in samples, with the fraction dropped. For example, 2.5 s gives 40,000.
   */
  private val preBuffer = RingBuffer((preRollSeconds * SAMPLE_RATE).toInt())
  private val clipBuffer = CaptureSession(preBuffer, (clipSeconds * SAMPLE_RATE).toInt())

  private var currentSegment: WavFileWriter? = null
  private var segmentIndex = 0
  private val segmentFiles = ArrayList<File>()

  @Volatile private var samplesWritten = 0L

  private val mainHandler = Handler(Looper.getMainLooper())

  // Pauses the session when the system silences this recording's client.
  private val recordingCallback =
    object : AudioManager.AudioRecordingCallback() {
      override fun onRecordingConfigChanged(
        configs: MutableList<android.media.AudioRecordingConfiguration>
      ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          return
        }
        // With no open AudioRecord (paused or stopped) there is nothing to match, so the change is
        // ignored.
        val mySessionId = audioRecord?.audioSessionId ?: return
        val silencedElsewhere =
          configs.any { it.clientAudioSessionId == mySessionId && it.isClientSilenced }
        if (silencedElsewhere && state == "recording") {
          mainHandler.post { pause(reason = "interrupted") }
        }
      }
    }

  // ---- lifecycle ------------------------------------------------------------

  fun start() {
    // The state is set before the lock is released. The new capture thread blocks on the lock
    // until then, so it finds "recording" and its first buffer is kept. If the microphone fails to
    // open, the state stays "idle".
    synchronized(lock) {
      if (state != "idle") {
        throw IllegalStateException("This session has already started.")
      }
      dir.mkdirs()
      startMicrophone()
      state = "recording"
    }

    audioManager.registerAudioRecordingCallback(recordingCallback, mainHandler)
    listener.onStateChanged("recording", null)
  }

  // The microphone thread is stopped OUTSIDE the lock. The thread takes that
  // lock for every buffer it writes, so joining it while holding the lock
  // would stall until the join times out. The lock is re-taken only for a
  // moment to flip the state.

  fun pause(reason: String) {
    synchronized(lock) {
      if (state != "recording") {
        return
      }
      // While the state is "pausing" or "stopping", the capture thread still writes the buffers it
      // has already read.
      state = "pausing"
    }
    stopAudioRecord()

    synchronized(lock) {
      // A stop that came in meanwhile has the last word, so the session stays stopped.
      if (state != "pausing") {
        return
      }
      state = "paused"
    }
    listener.onStateChanged("paused", reason)
  }

  fun resume() {
    synchronized(lock) {
      if (state != "paused") {
        return
      }
      startMicrophone()
      state = "recording"
    }
    listener.onStateChanged("recording", null)
  }

  fun stop(): List<File> {
    synchronized(lock) {
      // Calling stop again returns the same file list. An idle session returns an empty list.
      when (state) {
        "stopped", "idle", "stopping" -> return segmentFiles.toList()
        else -> state = "stopping"
      }
    }
    stopAudioRecord()

    // The pending packets are taken only after the capture thread has
    // stopped, so no more samples can reach them.
    val pending = synchronized(lock) {
      val packets = clipBuffer.takeCompleted()
      finishSegment()
      state = "stopped"
      packets
    }

    try {
      audioManager.unregisterAudioRecordingCallback(recordingCallback)
    } catch (_: Exception) {}

    // The highlight files are written on the caller's thread.
    for (packet in pending) {
      writeHighlight(packet)
    }

    listener.onStateChanged("stopped", null)
    return segmentFiles.toList()
  }

  // ---- highlights -------------------------------------------------------------

  fun startHighlight(id: String): Segment? =
    synchronized(lock) {
      if (state != "recording") null else clipBuffer.startSegment(id, samplesWritten)
    }

  /**
   * Only captured samples are counted, so paused time is excluded. For example, 48,000 samples
   * gives 3000 ms.
   */
  fun getElapsedMillis(): Long = samplesWritten * 1000 / SAMPLE_RATE

  fun getPendingHighlightCount(): Int = synchronized(lock) { clipBuffer.activeCount }

  fun getState(): String = state

  // ---- microphone thread ---------------------------------------------------------

  private fun startMicrophone() {
    val minimumBytes =
      AudioRecord.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      )
    val audioRecord =
      AudioRecord(
        MediaRecorder.AudioSource.MIC,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        max(minimumBytes, 1600 * 2 * 4)
      )
    if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
      audioRecord.release()
      throw IllegalStateException("The microphone could not be opened.")
    }

    audioRecord.startRecording()
    this.audioRecord = audioRecord
    running = true

    val thread = Thread({ readLoop(audioRecord) }, "norvale-recorder")
    thread.start()
    recordingThread = thread
  }

  private fun stopAudioRecord() {
    running = false
    val audioRecord = audioRecord
    this.audioRecord = null
    if (audioRecord != null) {
      try {
        audioRecord.stop()
      } catch (_: Exception) {}
    }
    // The join is skipped on the capture thread itself and is bounded at 2 s.
    recordingThread?.let { if (it !== Thread.currentThread()) it.join(2000) }
    recordingThread = null
    audioRecord?.release()
  }

  private fun readLoop(audioRecord: AudioRecord) {
    // 1600 samples is 100 ms at 16 kHz.
    val buffer = ShortArray(1600)
    while (running) {
      val count = audioRecord.read(buffer, 0, buffer.size)
      // Negative counts are error codes. The pause is posted because it joins this thread.
      if (count < 0) {
        // The microphone is gone; pause the session.
        mainHandler.post { pause(reason = "mic-lost") }
        return
      }
      if (count == 0) {
        continue
      }

      // Segment and highlight state is updated under the lock, but the
      // listener is called outside it.
      val completed = synchronized(lock) {
        // Returning here ends the loop once the session is paused, stopped or idle.
        if (state != "recording" && state != "pausing" && state != "stopping") {
          return
        }
        writeSamples(buffer, count)

        // Fill the pre-roll ring, then hand the samples to the open highlights.
        preBuffer.write(buffer, 0, count)
        val packets = clipBuffer.pump(buffer, 0, count)

        samplesWritten += count
        packets
      }
      for (packet in completed) {
        writeHighlight(packet)
      }
      listener.onLevel(computeLevel(buffer, count), getElapsedMillis())
    }
  }

  // ---- output ----------------------------------------------------------------------

  private fun writeSamples(buffer: ShortArray, count: Int) {
    var offset = 0
    while (offset < count) {
      val segment = currentSegment ?: openSegment()
      // For example, with a 480,000-sample segment already holding 479,000 samples and a
      // 1600-sample buffer, 1000 samples fit. The other 600 go to a new segment.
      val fit = minOf((segmentSampleCount - segment.sampleCount).toInt(), count - offset)
      segment.write(buffer, offset, fit)
      offset += fit
      if (segment.sampleCount >= segmentSampleCount) {
        finishSegment()
      }
    }
  }

  private fun openSegment(): WavFileWriter {
    // The index is never reset, so segments after a resume do not overwrite earlier ones
    // (seg-0001.wav, seg-0002.wav, …).
    segmentIndex++
    val file = File(dir, "seg-%04d.wav".format(segmentIndex))
    segmentFiles.add(file)
    return WavFileWriter(file, SAMPLE_RATE).also { currentSegment = it }
  }

  private fun finishSegment() {
    val segment = currentSegment ?: return
    currentSegment = null
    segment.close()
    listener.onSegmentClosed(segment.file(), segment.sampleCount * 1000 / SAMPLE_RATE)
  }

  private fun writeHighlight(packet: Segment) {
    // A repeated id overwrites the earlier highlight file.
    val file = File(dir, "hl-${packet.id}.wav")
    DurationReader.writeWav(file, packet.samples, SAMPLE_RATE)
    listener.onHighlightWritten(packet, file)
  }

  private fun computeLevel(buffer: ShortArray, count: Int): Double {
    var sumSquares = 0.0
    for (i in 0 until count) {
      val sample = buffer[i].toDouble()
      sumSquares += sample * sample
    }
    // max(count, 1) keeps the division from being by zero.
    val rms = sqrt(sumSquares / max(count, 1))
    val normalized = rms / 32768.0
    if (normalized <= 0.0) {
      return 0.0
    }
    val decibels = 20 * log10(normalized)
    // This maps -60 to 0 dBFS onto 0 to 1. For example, an RMS of 3277 is about 0.1 of full scale,
    // which is -20 dB and gives about 0.667.
    return ((decibels + 60) / 60).coerceIn(0.0, 1.0)
  }

  companion object {
    const val SAMPLE_RATE = 16000
  }
}
