/*
 * Plays a list of audio files back to back as one timeline in milliseconds, from a start offset to
 * an optional end offset. play keeps the files that exist, measures each one's duration, walks the
 * start offset into the right track and hands that track and position to startTrack. startTrack
 * prepares a MediaPlayer and posts a ticker on the main looper that reports the absolute position
 * through onProgress every 100 ms. When a track finishes, the completion handler starts the next
 * track with a positive duration. durations must be filled before any offset is computed, because
 * offsetOfTrack sums them.
 */
package app.audio;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import kotlin.ranges.RangesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@SuppressWarnings("UnnecessaryModifier")
public final class AudioPlayer {
    
    /**
     * Receives the absolute position in milliseconds and whether playback is running; stop and the
     * end of the list send (0, false).
     */
    private final Function2<? super Long, ? super Boolean, ? extends Unit> onProgress;
    
    private final Handler handler;
    
    private List<File> files;
    
    private long[] durations;
    
    private MediaPlayer player;
    
    private int index;
    
    /**
     * Absolute end of playback in milliseconds; Long.MAX_VALUE means play to the end of the last
     * track.
     */
    private long endPosition;
    
    private final Runnable ticker;
    
    public AudioPlayer(Function2<? super Long, ? super Boolean, ? extends Unit> onProgress) {
        
        this.onProgress = onProgress;
        this.handler = new Handler(Looper.getMainLooper());
        this.files = CollectionsKt.emptyList();
        this.durations = new long[0];
        this.endPosition = Long.MAX_VALUE;
        this.ticker = new Runnable() {
            @Override
            public void run() {
                MediaPlayer current = player;
                if (current == null) {
                    return;
                }
                // For example, with durations [3000, 5000], index 1 and 1200 ms into the current
                // track, this gives 3000 + 1200 = 4200.
                long absolute = offsetOfTrack(index) + current.getCurrentPosition();
                // Reaching the end offset stops and releases the player, and that path reports (0,
                // false).
                if (absolute >= endPosition) {
                    AudioPlayer.this.stop();
                    return;
                }
                onProgress.invoke(absolute, true);
                handler.postDelayed(this, 100);
            }
        };
    }
    
    public final void play(List<String> paths, long startMs, Long endMs) {
        
        // Releases any previous player and removes the ticker before the file list and durations
        // are replaced.
        stop();
        ArrayList<File> all = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(paths, 10));
        for (String path : paths) {
            all.add(new File(path));
        }
        
        // Missing paths are dropped, so the timeline offsets count only the files that still
        // exist.
        ArrayList<File> existingFiles = new ArrayList<>();
        for (File f : all) {
            if (f.exists()) {
                existingFiles.add(f);
            }
        }
        this.files = existingFiles;
        if (existingFiles.isEmpty()) {
            throw new IllegalStateException("That audio is not on this phone any more.");
        }
        
        int size = files.size();
        long[] measured = new long[size];
        for (int i = 0; i < size; i++) {
            // A track whose duration reads as zero or less stays in the list, but the start walk
            // and the completion handler skip it.
            measured[i] = DurationReader.INSTANCE.durationMs(this.files.get(i), 16000);
        }
        this.durations = measured;
        // This check fails only when no track measured above zero.
        if (ArraysKt.maxOrThrow(this.durations) <= 0) {
            throw new IllegalStateException("That audio could not be read.");
        }
        this.endPosition = endMs != null ? endMs.longValue() : Long.MAX_VALUE;
        long remaining = RangesKt.coerceAtLeast(startMs, 0L);
        this.index = 0;
        // Skip whole tracks until the start position falls inside one.
        while (true) {
            if (this.index < files.size() - 1) {
                long d = durations[this.index];
                if (d > 0 && remaining < d) {
                    break;
                }
                remaining = RangesKt.coerceAtLeast(remaining - d, 0L);
                index++;
            } else {
                break;
            }
        }
        // A zero duration can still be reached here when the walk ends on an unreadable last
        // track.
        if (this.durations[this.index] <= 0) {
            throw new IllegalStateException("That audio could not be read.");
        }
        
        startTrack(this.index, remaining);
    }
    
    public final void stop() {
        
        // Removing the ticker first means no tick is left queued to read a released player.
        handler.removeCallbacks(ticker);
        MediaPlayer current = player;
        if (current == null) {
            return;
        }
        // Clearing the field before release makes any later tick hit its null check and end.
        player = null;
        
        try {
            // MediaPlayer.stop can throw in some states, so the error is ignored and release still
            // runs.
            current.stop();
        } catch (Exception ignore) {
        }
        current.release();
        onProgress.invoke(0L, false);
    }
    
    private final long offsetOfTrack(int target) {
        
        long offset = 0;
        for (int i = 0; i < target; i++) {
            offset += durations[i];
        }
        return offset;
    }
    
    private final void startTrack(int target, long positionInTrack) {

        // The field is assigned only after start succeeds, so a failed prepare leaves no
        // half-built player in the field.
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        
        try {
            player.setDataSource(files.get(target).getAbsolutePath());
            player.prepare();
        } catch (Exception e) {
            // The player is released before the error is rethrown, so a file that cannot be read
            // does not leave an open player.
            player.release();
            throw new IllegalStateException("That audio could not be read.");
        }
        
        if (positionInTrack > 0) {
            player.seekTo((int) positionInTrack);
        }
        
        player.setOnCompletionListener((finishedPlayer) -> {
            onTrackComplete(this, finishedPlayer);
        });
        
        player.start();
        this.player = player;
        // Removing any queued ticker before posting keeps a single ticker chain running.
        handler.removeCallbacks(ticker);
        
        handler.post(ticker);
    }
    
    /**
     * Runs when a track ends. It releases the finished player and moves to the next track with a
     * positive duration. Because player is already null, stop returns early here, so onProgress is
     * called directly to report (0, false) when no track is left or the next one fails to open.
     */
    private static final void onTrackComplete(AudioPlayer audioPlayer, MediaPlayer finishedPlayer) {
        
        finishedPlayer.release();
        audioPlayer.player = null;
        
        int next = audioPlayer.index + 1;
        while (next < audioPlayer.files.size() && audioPlayer.durations[next] <= 0) {
            next++;
        }
        if (next < audioPlayer.files.size()) {
            audioPlayer.index = next;
            
            try {
                audioPlayer.startTrack(next, 0);
            } catch (Exception e) {
                audioPlayer.stop();
                audioPlayer.onProgress.invoke(0L, false);
            }
        } else {
            audioPlayer.stop();
            audioPlayer.onProgress.invoke(0L, false);
        }
    }
    
}
