package app.threads;

import V8.P_2;
import V8.u_2;

import java.util.LinkedHashMap;
import java.util.Map;

import p9.h_2;

@SuppressWarnings("UnnecessaryModifier")
public final class WaveformIndexer {
    
    private final int sampleRate;
    
    public WaveformIndexer(int sampleRate) {
        this.sampleRate = sampleRate;
    }
    
    public final Map<Integer, Integer> mapSamples(int durationMs, int totalSamples, int targetBars) {
        float bars = h_2.e(h_2.k(h_2.f(targetBars, 1), sampleRate) * toSeconds(durationMs), 0.0F);
        float total = totalSamples;
        float step = total / h_2.j(bars, total);
        int current = 0;
        Iterable indices = h_2.x(0, totalSamples);
        // LinkedHashMap keeps the entries in index order.
        Map<Integer, Integer> map = new LinkedHashMap<>(h_2.f(P_2.e(u_2.y(indices, 10)), 16));
        // With a step of 2.5 over six samples, indices 0 to 5 map to 0,0,0,3,3,5. The remainder is
        // truncated, so each boundary lands on the first whole index at or after it.
        for (Object index : indices) {
            int value = ((Number) index).intValue();
            // Every index maps to the start of the step it falls in.
            if ((int) (value % step) == 0) {
                current = value;
            }
            map.put((Integer) index, current);
        }
        return map;
    }
    
    public final float toSeconds(int ms) {
        return ms / 1000.0F;
    }
}
