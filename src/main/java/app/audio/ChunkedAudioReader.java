/*
 * Reads 16-bit little-endian PCM samples from a sequence of WAV files as one stream. The stream
 * starts at a sample offset and stops at an absolute sample limit. The constructor skips whole
 * files by their sample count and opens the file that holds the offset. read crosses file
 * boundaries by opening the next file when the current one runs out. Call close to release the
 * open file.
 */
package app.audio;

import kotlin.ranges.RangesKt;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("UnnecessaryModifier")
public final class ChunkedAudioReader implements Closeable {

    private final List<? extends File> files;
    private final long limit;
    
    private int fileIndex;
    
    private RandomAccessFile file;
    
    private byte[] buffer;
    
    /**
     * Samples left to read in the open file after its current seek position.
     */
    private long remainingInFile;
    
    /**
     * Absolute sample index in the stream formed by all the files; read compares it with limit.
     */
    private long position;
    
    public ChunkedAudioReader(List<? extends File> files, long offset, long limit) {
        
        this.files = files;
        this.limit = limit;
        this.buffer = new byte[0];

        long skip = RangesKt.coerceAtLeast(offset, 0L);

        // Skip whole files until the start offset falls inside one.
        while (fileIndex < files.size()) {
            // For example, with files of 8000 and 6000 samples and an offset of 10000, file 0 is
            // skipped and file 1 opens at sample 2000, which leaves position at 10000.
            long samplesInFile = DurationReader.INSTANCE.pcmByteCount(files.get(fileIndex)) / 2;
            if (skip < samplesInFile) { break; }

            skip -= samplesInFile;
            position += samplesInFile;
            fileIndex++;
        }

        // If the offset is past every file, nothing is opened and read returns 0.
        if (fileIndex < files.size()) {
            openFile(fileIndex, skip);
        }
    }

    private final void openFile(int target, long atSample) {
        try {
            RandomAccessFile it = file;
            if (it != null) { it.close(); }

            File f = files.get(target);
            RandomAccessFile opened = new RandomAccessFile(f, "r");
            // Samples start after the 44-byte WAV header, two bytes each.
            opened.seek(44L + (atSample * 2L));
            file = opened;

            remainingInFile = (DurationReader.INSTANCE.pcmByteCount(f) / 2L) - atSample;
            position += atSample;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * When bit 2 of the mask is set, count is replaced by the full array length.
     */
    public static /* synthetic */ int read$default(ChunkedAudioReader chunkedAudioReader, short[] shortArray, int count, int mask, Object object) {

        if ((mask & 2) != 0) {
            count = shortArray.length;
        }

        return chunkedAudioReader.read(shortArray, count);
    }
    
    public final int read(short[] into, int count) {
        try {
            // This local limit is the most samples one call can return; the field limit is the end
            // of the stream.
            int limit = Math.min(count, into.length);
            int filled = 0;
            while (filled < limit && position < this.limit) { 
                if (remainingInFile > 0) {
                    long fits = Math.min(limit - filled, remainingInFile);
                    long beforeLimit = this.limit - position;
                    // take is the smallest of the room left in the array, the samples left in the
                    // file and the samples before the limit; for example min(4096, 1000, 300) =
                    // 300.
                    int take = (int) Math.min(fits, beforeLimit);
                    int byteCount = take * 2;
                    // The byte buffer only grows, and it is reused across calls.
                    if (buffer.length < byteCount) { buffer = new byte[byteCount]; }

                    RandomAccessFile current = file;
                    Objects.requireNonNull(current);
                    current.readFully(buffer, 0, byteCount);

                    ByteBuffer.wrap(buffer, 0, byteCount).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(into, filled, take);

                    filled += take;

                    remainingInFile -= take;
                    position += take;
                } else {
                    // On the last file, fileIndex moves past the end so every later call also
                    // breaks here and returns 0.
                    if (fileIndex + 1 >= files.size()) { fileIndex++; break; }
                    openFile(++fileIndex, 0L);
                }
            }
            return filled;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public void close() throws IOException {
        
        RandomAccessFile it = file;
        if (it != null) { it.close(); }
        file = null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
