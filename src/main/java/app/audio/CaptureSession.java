/*
 * Open segments receive the same stream of samples through pump. startSegment copies the ring
 * buffer's current window as the preroll of a new segment and adds it to the open list. pump
 * returns the segments that filled up and removes them from that list. takeCompleted hands back
 * the remaining segments whether or not they are full.
 */
package app.audio;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds captured samples into every open segment and hands back the segments that have filled up.
 * Each new segment starts with the ring buffer's current contents as its preroll.
 */

@SuppressWarnings("UnnecessaryModifier")
public final class CaptureSession {
    
    
    private final RingBuffer ring;
    
    private final int segmentCapacity;
    
    private final ArrayList<Segment> segments;
    
    
    public CaptureSession(RingBuffer ring, int segmentCapacity) {
        this.ring = ring;
        this.segmentCapacity = segmentCapacity;
        this.segments = new ArrayList<>();
    }
    
    /**
     * With no open segments this returns at once and copies nothing. Otherwise each segment copies
     * as much of the slice as it still has room for.
     */
    public final List<Segment> pump(short[] src, int offset, int length) {
        
        if (segments.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        for (Segment segment : segments) {
            segment.write(src, offset, length);
        }
        
        ArrayList<Segment> full = new ArrayList<>();
        for (Segment segment : segments) {
            if (segment.isFull()) {
                full.add(segment);
            }
        }
        // Segment does not override equals, so only these exact full objects are removed.
        segments.removeAll(CollectionsKt.toSet(full));
        return full;
    }
    
    /**
     * Partly filled segments are returned too, and the open list is emptied.
     */
    public final List<Segment> takeCompleted() {
        List<Segment> completed = new ArrayList<>(segments);
        segments.clear();
        return completed;
    }
    
    public final Segment startSegment(String id, long startOffset) {
        // readLatest returns a new array, so later writes to the ring do not change this preroll.
        Segment segment = new Segment(id, startOffset, ring.readLatest(), segmentCapacity);
        segments.add(segment);
        return segment;
    }
    
    public final int getActiveCount() {
        return segments.size();
    }

}
