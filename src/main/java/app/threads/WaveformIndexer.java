/*
 * Groups sample indices into waveform bars by mapping every index from 0 up to totalSamples to the
 * first index of the bar it falls in. The bar count comes from targetBars, clamped to between 1
 * and sampleRate, times the duration in seconds.
 */
package app.threads;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ranges.RangesKt;

@SuppressWarnings("UnnecessaryModifier")
public final class WaveformIndexer {
    
    private final int sampleRate;
    
    public WaveformIndexer(int sampleRate) {
        this.sampleRate = sampleRate;
    }
    
    public final Map<Integer, Integer> mapSamples(int durationMs, int totalSamples, int targetBars) {
        // For example, with targetBars 50 and a duration of 2000 ms, this gives 50 × 2.0 = 100
        // bars.
        float bars = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(targetBars, 1), sampleRate) * toSeconds(durationMs), 0.0F);
        float total = totalSamples;
        // For example, with 1000 samples and 100 bars, step is 10. Capping bars at total keeps
        // step at 1 or more.
        float step = total / RangesKt.coerceAtMost(bars, total);
        int current = 0;
        Iterable<Integer> indices = RangesKt.until(0, totalSamples);
        Map<Integer, Integer> map = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indices, 10)), 16));
        for (int index : indices) {
            // Every index maps to the start of the step it falls in.
            if ((int) (index % step) == 0) {
                current = index;
            }
            map.put(index, current);
        }
        return map;
    }
    
    public final float toSeconds(int ms) {
        return ms / 1000.0F;
    }
}
