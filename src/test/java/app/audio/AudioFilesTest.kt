/*
 * Checks the WAV writer against the header and sample bytes it leaves on disk, DurationReader's
 * size and duration arithmetic, and ChunkedAudioReader reading a sample range that spans two
 * files.
 */
package app.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioFilesTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun wavIsWrittenAndReadBack() {
    val file = folder.newFile("a.wav")
    WavFileWriter(file, 16000).use {
      // Offset 1 and count 3 take only 1, 2 and 3; with the -4 below that makes 4 samples and 8
      // data bytes.
      it.write(shortArrayOf(9, 1, 2, 3, 9), 1, 3)
      it.write(shortArrayOf(-4), 0, 1)
      assertEquals(4L, it.sampleCount)
    }

    val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(file.readBytes(), 0, 4))
    assertEquals(44, bytes.getInt(4))
    assertEquals(16000, bytes.getInt(24))
    assertEquals(8, bytes.getInt(40))
    // Byte 50 is the header's 44 plus three 2-byte samples, which is where the fourth sample, -4,
    // sits.
    assertEquals(-4, bytes.getShort(50).toInt())
    assertEquals(8L, DurationReader.pcmByteCount(file))
    assertEquals(0L, DurationReader.pcmByteCount(File(folder.root, "missing.wav")))
    DurationReader.writeWav(file, ShortArray(24000), 16000)
    // 24000 samples are 48000 bytes, and 48000 / 2 × 1000 / 16000 = 1500 ms.
    assertEquals(1500L, DurationReader.durationMs(file, 16000))
  }

  @Test
  fun chunkedReaderReadsAcrossFilesFromAnOffsetToTheLimit() {
    val first = File(folder.root, "1.wav").also { DurationReader.writeWav(it, ShortArray(1000) { i -> i.toShort() }, 16000) }
    val second = File(folder.root, "2.wav").also { DurationReader.writeWav(it, ShortArray(2000) { i -> (1000 + i).toShort() }, 16000) }

    ChunkedAudioReader(listOf(first, second), 998, 1003).use { reader ->
      val into = ShortArray(10)
      // Samples 998 up to 1003 are the first file's last two and the second's first three; once
      // the limit is reached, the next read returns nothing.
      assertEquals(5, reader.read(into, 10))
      assertArrayEquals(shortArrayOf(998, 999, 1000, 1001, 1002), into.copyOf(5))
      assertEquals(0, reader.read(into, 10))
    }
    ChunkedAudioReader(listOf(first, second), 1500, 5000).use { reader ->
      val into = ShortArray(2)
      assertEquals(2, reader.read(into, 10))
      assertArrayEquals(shortArrayOf(1500, 1501), into)
    }
  }
}
