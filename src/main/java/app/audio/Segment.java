package app.audio;

/**
 * A preroll followed by up to {@code capacity} captured samples. {@code startOffset} and the end offset
 * are positions in the capture's sample stream; the preroll sits just before {@code startOffset}.
 */
@SuppressWarnings({"UnnecessaryModifier", "CanBeFinal"})
public final class Segment {
    
    private final String id;
    
    private final short[] preroll;
    
    private final long startOffset;
    
    private final short[] buffer;
    
    private int filled;
    
    private final int capacity;
    
    public Segment(String id, long startOffset, short[] preroll, int capacity) {
        this.id = id;
        this.preroll = preroll;
        this.startOffset = startOffset;
        this.capacity = capacity;
        // A capacity of zero or less gives an empty buffer. isFull is then true at once, and write
        // copies nothing.
        this.buffer = new short[Math.max(capacity, 0)];
    }
    
    public final void write(short[] src, int offset, int length) {
        
        // Samples beyond capacity are dropped. Capacity 100, filled 90 and length 25 copies 10.
        int room = capacity - filled;
        int toCopy = Math.min(length, room);
        if (toCopy <= 0) {
            return;
        }
        System.arraycopy(src, offset, buffer, filled, toCopy);
        filled += toCopy;
    }
    
    public final String getId() {
        return id;
    }
    
    public final short[] getPreroll() {
        // Returns the stored array itself, not a copy.
        return preroll;
    }
    
    public final long getPrerollStart() {
        // startOffset 16000 with a 4000-sample preroll gives 12000.
        return startOffset - preroll.length;
    }
    
    public final long getStartOffset() {
        return startOffset;
    }
    
    public final long getEndOffset() {
        // Counts captured samples only; the preroll lies before startOffset.
        return startOffset + filled;
    }
    
    public final short[] getSamples() {
        // A new array on each call: the preroll, then the captured samples. The internal buffer is
        // never handed out.
        short[] out = new short[preroll.length + filled];
        System.arraycopy(preroll, 0, out, 0, preroll.length);
        System.arraycopy(buffer, 0, out, this.preroll.length, filled);
        return out;
    }
    
    /**
     *
     * @return True = full, False = not full
     */
    public final boolean isFull() {
        return this.filled >= this.capacity;
    }
}
