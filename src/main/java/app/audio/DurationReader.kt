package app.audio

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads and mends the sizes of mono 16-bit PCM WAV files with a 44-byte header.
 */
object DurationReader {
  private const val HEADER_BYTES = 44L

  /** The PCM bytes after the header, from the file's length; 0 for a missing file. */
  fun pcmByteCount(file: File): Long = (file.length() - HEADER_BYTES).coerceAtLeast(0L)

  /** Samples (bytes / 2) × 1000 / rate. */
  fun durationMs(file: File, sampleRate: Int): Long = pcmByteCount(file) / 2 * 1000 / sampleRate

  /** Writes the samples as a whole WAV file. */
  fun writeWav(file: File, samples: ShortArray, sampleRate: Int) {
    WavFileWriter(file, sampleRate).use { it.write(samples, 0, samples.size) }
  }

  /**
   * Rewrites the header's RIFF and data sizes from the bytes really in the file, which a recording
   * that was cut off leaves stale, and returns the duration in ms.
   */
  fun repair(file: File, sampleRate: Int): Long {
    val data = pcmByteCount(file)
    if (file.length() >= HEADER_BYTES) {
      RandomAccessFile(file, "rw").use {
        it.seek(4)
        it.writeInt(Integer.reverseBytes((data + 36).toInt()))
        it.seek(40)
        it.writeInt(Integer.reverseBytes(data.toInt()))
      }
    }
    return durationMs(file, sampleRate)
  }
}
