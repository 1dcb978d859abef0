/*
 * Writes mono 16-bit PCM WAV files piece by piece. The constructor writes a 44-byte little-endian
 * header with both sizes at 0, and each write appends samples as little-endian bytes through a
 * buffered stream. Close then flushes and closes the stream and has DurationReader.repair set the
 * sizes from the file's final length.
 */
package app.audio;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Streams mono 16-bit PCM samples into a WAV file. The header's sizes are filled in on close.
 */
public final class WavFileWriter implements Closeable {

    private final File file;

    private final int sampleRate;

    private final OutputStream out;

    private long sampleCount;

    // Reused across writes; it only grows.
    private byte[] bytes = new byte[0];

    public WavFileWriter(File file, int sampleRate) throws IOException {
        this.file = file;
        this.sampleRate = sampleRate;
        this.out = new BufferedOutputStream(new FileOutputStream(file));
        // Sizes stay 0 until close.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk holds size 16, PCM format 1, one channel, the rate, rate × 2 bytes a
        // second, 2-byte frames and 16 bits.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        out.write(header.array());
    }

    public void write(short[] samples, int offset, int count) throws IOException {
        if (bytes.length < count * 2) {
            bytes = new byte[count * 2];
        }
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, offset, count);
        out.write(bytes, 0, count * 2);
        sampleCount += count;
    }

    public long getSampleCount() {
        return sampleCount;
    }

    public File file() {
        return file;
    }

    @Override
    public void close() throws IOException {
        out.close();
        // This must come after out.close so every buffered byte is in the file: for example, 4
        // samples give 8 data bytes, a RIFF size of 44 and a data size of 8.
        DurationReader.INSTANCE.repair(file, sampleRate);
    }
}
