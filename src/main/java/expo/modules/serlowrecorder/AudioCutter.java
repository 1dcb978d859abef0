/*
 * Cuts a time range out of a sequence of raw PCM files of 16-bit samples and saves it either as
 * PCM or as an AAC stream in ADTS frames, raising quiet audio on the way. cutPcm and encodeToAac
 * both turn the millisecond bounds into sample indices and check that the range starts inside the
 * recorded audio. They then read the range twice through ChunkedAudioReader: once in findPeak to
 * measure the loudest sample, which computeGain turns into a factor, and once to scale and write
 * the samples. Output goes to a sibling ".part" file, and the target is touched only after the
 * whole range has been written.
 */
package expo.modules.serlowrecorder;

import app.audio.ChunkedAudioReader;
import app.audio.DurationReader;
import app.audio.WavFileWriter;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

public final class AudioCutter {
    /**
     * Single shared instance; the private constructor keeps it the only one, and the class holds
     * no per-call state.
     */
    public static final AudioCutter instance = new AudioCutter();

    /**
     * Outcome of a cut: bytes is the output size, durationMs the length of audio written, and gain
     * the factor applied to every sample. Equality compares all three fields, with gain compared
     * through Float.compare, so NaN equals itself and 0.0 differs from -0.0.
     */
    public static final class CutResult {
        private final long bytes;
        private final long durationMs;
        private final float gain;

        public CutResult(long bytes, long durationMs, float gain) {
            this.bytes = bytes;
            this.durationMs = durationMs;
            this.gain = gain;
        }

        public final long getBytes() {
            return this.bytes;
        }

        public final long getDurationMs() {
            return this.durationMs;
        }

        public final float getGain() {
            return this.gain;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CutResult)) {
                return false;
            }
            CutResult result = (CutResult) other;
            if (this.bytes != result.bytes) {
                return false;
            }
            if (this.durationMs != result.durationMs) {
                return false;
            }
            return Float.compare(this.gain, result.gain) == 0;
        }

        @Override
        public int hashCode() {
            // Combines the fields as (bytes hash * 31 + duration hash) * 31 + gain hash, so
            // objects that are equal always hash alike.
            return Float.hashCode(this.gain) + ((Long.hashCode(this.durationMs) + (Long.hashCode(this.bytes) * 31)) * 31);
        }

        @Override
        public String toString() {
            return "Result(bytes=" + this.bytes + ", durationMs=" + this.durationMs + ", gain=" + this.gain + ")";
        }
    }

    private AudioCutter() {
    }

    /**
     * Maps a sample rate to the index written into the ADTS header, e.g. 44100 gives 4. Any rate
     * not listed throws, so encodeToAac fails on its first output frame for such a rate.
     */
    private final int samplingFrequencyIndex(int sampleRate) {
        switch (sampleRate) {
            case 8000:
                return 11;
            case 11025:
                return 10;
            case 12000:
                return 9;
            case 16000:
                return 8;
            case 22050:
                return 7;
            case 24000:
                return 6;
            case 32000:
                return 5;
            case 44100:
                return 4;
            case 48000:
                return 3;
            default:
                throw new IllegalArgumentException("No ADTS index for " + sampleRate + " Hz.");
        }
    }

    // 7-byte ADTS header (AAC LC, no CRC) for a frame carrying payloadSize bytes.
    public final byte[] adtsHeader(int payloadSize, int sampleRate, int channels) {
        // The length field covers header plus payload, so a 300-byte payload gives 307.
        int frameLength = payloadSize + 7;
        return new byte[]{(byte) 255, (byte) 241, (byte) (((samplingFrequencyIndex(sampleRate) << 2) | 64) | (channels >> 2)), (byte) (((channels & 3) << 6) | (frameLength >> 11)), (byte) ((frameLength >> 3) & 255), (byte) (((frameLength & 7) << 5) | 31), (byte) 252};
    }

    /**
     * Scales the first count samples in place. A gain of exactly 1 returns early and leaves the
     * buffer untouched. Products are clamped to the short range before the cast, so 20000 * 2.0 =
     * 40000 becomes 32767 instead of wrapping to a negative value.
     */
    public final void applyGain(short[] samples, int count, float gain) {
        if (gain == 1.0f) {
            return;
        }
        for (int index = 0; index < count; index++) {
            samples[index] = (short) Math.max(-32768.0f, Math.min(32767.0f, samples[index] * gain));
        }
    }

    public final CutResult cutPcm(List<? extends File> files, long startMs, long endMs, File out, int sampleRate) throws IOException {
        // Integer division truncates: 1500 ms at 16000 Hz gives sample 24000, and 1 ms at 44100 Hz
        // gives 44.
        long startSample = startMs * sampleRate / 1000;
        long endSample = endMs * sampleRate / 1000;
        if (endSample <= startSample) {
            throw new IllegalArgumentException("Nothing to cut between " + startMs + " and " + endMs + " ms.");
        }
        long totalSamples = 0;
        // Length is counted at two bytes per sample. Missing files count as zero, so a start
        // beyond all existing audio is rejected before any reading.
        for (File file : files) {
            long fileSamples = file.exists() ? DurationReader.INSTANCE.pcmByteCount(file) / 2 : 0L;
            totalSamples += fileSamples;
        }
        if (startSample >= totalSamples) {
            throw new IllegalArgumentException("There is no audio in that part of the recording.");
        }
        // This first pass over the range only measures the peak, so the gain is known before the
        // first sample is written in the second pass.
        int peak = findPeak(files, startSample, endSample);
        float gain = computeGain(peak);
        File parentFile = out.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        // Writing to a sibling .part file leaves an existing output intact until the new one is
        // complete.
        File partFile = new File(out.getPath() + ".part");
        long written = 0;
        try (ChunkedAudioReader reader = new ChunkedAudioReader(files, startSample, endSample)) {
            try (WavFileWriter writer = new WavFileWriter(partFile, sampleRate)) {
                short[] buffer = new short[2048];
                while (true) {
                    // Fills the buffer using the reader's defaults; a count of zero or less ends
                    // the loop.
                    int count = ChunkedAudioReader.read$default(reader, buffer, 0, 2, null);
                    if (count <= 0) {
                        break;
                    }
                    applyGain(buffer, count, gain);
                    writer.write(buffer, 0, count);
                    // Counts samples, not bytes; the duration below is derived from it.
                    written += count;
                }
            }
        } catch (Exception e) {
            // When this catch runs, try-with-resources has already closed the writer and the
            // reader, so the partial file is closed before it is deleted. The original exception
            // is then rethrown.
            partFile.delete();
            throw e;
        }
        // Even after the range check, the reader can return no samples; such an empty result is
        // discarded rather than saved.
        if (written == 0) {
            partFile.delete();
            throw new IllegalStateException("There is no audio in that part of the recording.");
        }
        // renameTo is not guaranteed to replace an existing file, so the old output is removed
        // first.
        if (out.exists()) {
            out.delete();
        }
        if (partFile.renameTo(out)) {
            // Duration comes from the samples written, e.g. 48000 samples at 16000 Hz gives 3000
            // ms. The byte count is the saved file's length as the file system reports it.
            return new CutResult(out.length(), (written * 1000) / sampleRate, gain);
        }
        partFile.delete();
        throw new IllegalStateException("Could not save the part.");
    }

    /**
     * Uses the same range checks and gain as cutPcm, but feeds the scaled samples to a MediaCodec
     * AAC encoder and writes each encoded frame behind its own ADTS header.
     */
    public final CutResult encodeToAac(List<? extends File> files, long startMs, long endMs, File out, int sampleRate) throws IOException {
        long startSample = startMs * sampleRate / 1000;
        long endSample = endMs * sampleRate / 1000;
        if (endSample <= startSample) {
            throw new IllegalArgumentException("Nothing to encode between " + startMs + " and " + endMs + " ms.");
        }
        long totalSamples = 0;
        for (File file : files) {
            long fileSamples = file.exists() ? DurationReader.INSTANCE.pcmByteCount(file) / 2 : 0L;
            totalSamples += fileSamples;
        }
        if (startSample >= totalSamples) {
            throw new IllegalArgumentException("There is no audio in that part of the recording.");
        }
        float gain = computeGain(findPeak(files, startSample, endSample));
        // Mono input. The max-input-size of 4096 bytes matches the 2048-short sample buffer.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        // Created before the try, so a failure here leaves no part file and no encoder to release.
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        File parentFile = out.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        File partFile = new File(out.getPath() + ".part");
        long samplesWritten = 0;
        long bytesWritten = 0;
        try {
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                short[] samples = new short[2048];
                byte[] encoded = new byte[0];
                try (ChunkedAudioReader reader = new ChunkedAudioReader(files, startSample, endSample)) {
                    try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(partFile))) {
                        boolean outputDone = false;
                        boolean inputDone = false;
                        // Input and output share one loop. Each pass offers at most one input
                        // buffer and takes at most one output buffer, waiting up to 10 ms for
                        // each, so output is drained while input is still being fed. The loop ends
                        // only when end of stream comes back on the output side.
                        while (!outputDone) {
                            if (!inputDone) {
                                // The timestamp comes from the samples already queued: after 2048
                                // samples at 16000 Hz it is 128000 µs.
                                long presentationTimeUs = 1000000 * samplesWritten / sampleRate;
                                int inputIndex = encoder.dequeueInputBuffer(10000L);
                                if (inputIndex >= 0) {
                                    ByteBuffer inputBuffer = encoder.getInputBuffer(inputIndex);
                                    Objects.requireNonNull(inputBuffer);
                                    inputBuffer.clear();
                                    // Reads no more than fits in the input buffer at two bytes per
                                    // sample, and never more than the sample array holds.
                                    int read = reader.read(samples, Math.min(2048, inputBuffer.capacity() / 2));
                                    if (read > 0) {
                                        applyGain(samples, read, gain);
                                        // Viewing the buffer as little-endian shorts copies the
                                        // samples in one call; the queued length in bytes is read
                                        // * 2.
                                        inputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
                                        encoder.queueInputBuffer(inputIndex, 0, read * 2, presentationTimeUs, 0);
                                        samplesWritten += read;
                                    } else {
                                        encoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        // After end of stream no more input is offered, and the
                                        // loop keeps draining output until the end-of-stream flag
                                        // appears.
                                        inputDone = true;
                                    }
                                }
                            }
                            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
                            if (outputIndex >= 0) {
                                // Codec config data is skipped, as ADTS streams do not carry it.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                                    ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                                    Objects.requireNonNull(outputBuffer);
                                    outputBuffer.position(bufferInfo.offset);
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                    // The copy array starts empty, grows to the largest frame
                                    // seen, and is reused after that.
                                    if (encoded.length < bufferInfo.size) {
                                        encoded = new byte[bufferInfo.size];
                                    }
                                    outputBuffer.get(encoded, 0, bufferInfo.size);
                                    // The header is built per frame because each frame's length
                                    // differs, and bytesWritten adds its 7 bytes.
                                    stream.write(adtsHeader(bufferInfo.size, sampleRate, 1));
                                    stream.write(encoded, 0, bufferInfo.size);
                                    bytesWritten += bufferInfo.size + 7;
                                }
                                // Every dequeued output buffer is handed back, skipped config
                                // buffers included, so the encoder can reuse it.
                                encoder.releaseOutputBuffer(outputIndex, false);
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    outputDone = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure deletes the part file, including an unsupported sample rate thrown
                // from adtsHeader. The exception is rethrown after the finally block has shut the
                // encoder down.
                partFile.delete();
                throw e;
            }
        } finally {
            try {
                // stop can throw when the encoder never started, for example after configure
                // failed; that error is ignored so release still runs.
                encoder.stop();
            } catch (Exception ignored) {
            }
            encoder.release();
        }
        // Counts input samples queued, not encoded output.
        if (samplesWritten == 0) {
            partFile.delete();
            throw new IllegalStateException("There is no audio in that part of the recording.");
        }
        if (out.exists()) {
            out.delete();
        }
        if (partFile.renameTo(out)) {
            // Unlike cutPcm, bytes here is the count of ADTS bytes written, headers included, not
            // the file length.
            return new CutResult(bytesWritten, (samplesWritten * 1000) / sampleRate, gain);
        }
        partFile.delete();
        throw new IllegalStateException("Could not save the encoded part.");
    }

    // Scales the peak towards 29000, boosting at most 8x and never attenuating.
    public final float computeGain(int peak) {
        // A silent or empty range has peak 0 and keeps gain 1. For example, peak 5800 gives 5.0;
        // peak 2000 would give 14.5 and is capped to 8; peak 30000 gives about 0.97 and is raised
        // to 1.
        if (peak <= 0) {
            return 1.0f;
        }
        return Math.max(Math.min(8.0f, 29000.0f / peak), 1.0f);
    }

    /**
     * Returns the largest absolute sample value in the range, or 0 when nothing is read.
     */
    public final int findPeak(List<? extends File> files, long startSample, long endSample) throws IOException {
        short[] buffer = new short[2048];
        int peak = 0;
        try (ChunkedAudioReader reader = new ChunkedAudioReader(files, startSample, endSample)) {
            while (true) {
                int count = ChunkedAudioReader.read$default(reader, buffer, 0, 2, null);
                if (count <= 0) {
                    break;
                }
                for (int index = 0; index < count; index++) {
                    // Casting to int before abs makes -32768 give 32768 instead of overflowing
                    // back to -32768.
                    peak = Math.max(peak, Math.abs((int) buffer[index]));
                }
            }
        }
        return peak;
    }
}
