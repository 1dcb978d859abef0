/*
 * write copies samples in at writePos and wraps at capacity, so the newest samples overwrite the
 * oldest. count grows until it reaches capacity. readLatest returns a new array that holds the
 * stored window from oldest to newest.
 */
package app.audio;

/**
 * Fixed-capacity rolling window of the most recent samples. No locks, and no allocation per write.
 */
@SuppressWarnings({"UnnecessaryModifier", "CanBeFinal"})
public final class RingBuffer {
    
    private final short[] buffer;
    
    private final int capacity;
    
    private int writePos;
    
    private int count;
    
    public RingBuffer(int capacity) {
        
        this.capacity = capacity;
        // A capacity of zero or less gives an empty array, and write then ignores every call.
        this.buffer = new short[Math.max(capacity, 0)];
    }
    
    public final short[] readLatest() {
        
        short[] out = new short[this.count];
        if (this.count == 0) {
            return out;
        } else {
            // Index of the oldest sample. For example, with capacity 8, writePos 3 and count 8,
            // start is 3: slots 3 to 7 are copied first, then slots 0 to 2.
            int start = ((this.writePos - this.count) + this.capacity) % this.capacity;
            int first = Math.min(this.count, this.capacity - start);
            System.arraycopy(this.buffer, start, out, 0, first);
            if (first < this.count) {
                System.arraycopy(this.buffer, 0, out, first, this.count - first);
            }
            return out;
        }
    }
    
    public final void write(short[] src, int offset, int length) {
        
        if (capacity <= 0 || length <= 0) {
            return;
        }
        int from = offset;
        int n = length;
        // Only the last `capacity` samples can survive, so skip the rest.
        if (n > capacity) {
            from += n - capacity;
            n = capacity;
        }
        int written = 0;
        while (written < n) {
            // The copy is split at the array end; for example, with capacity 8, writePos 6 and 5
            // samples, it copies 2 and then 3, and writePos ends at 3.
            int chunk = Math.min(n - written, capacity - writePos);
            System.arraycopy(src, from + written, buffer, writePos, chunk);
            writePos = (writePos + chunk) % capacity;
            written += chunk;
        }
        count = Math.min(capacity, count + n);
    }
}
