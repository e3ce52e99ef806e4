/*
 * Serves as an ExoPlayer MediaPeriod for a queue index that has no item. It reports itself
 * prepared at once, offers no tracks, and says loading is already at the end of the source, so the
 * player can move on past that index. The stored period index only appears in toString.
 */
package com.apple.android.music.playback.mp4;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

/**
 * The period of a queue index that holds no item: it is prepared at once, has no tracks and has
 * nothing to load.
 */
final class EmptyMediaPeriod implements MediaPeriod {

    private final int periodIndex;

    EmptyMediaPeriod(int periodIndex) {
        this.periodIndex = periodIndex;
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        // Preparation completes inside this call, before prepare returns.
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() {
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
                             SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        // There are no track groups for any selection to use, so every stream slot is cleared and
        // the position is returned unchanged.
        for (int i = 0; i < streams.length; i++) {
            streams[i] = null;
        }
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
    }

    @Override
    public long readDiscontinuity() {
        // TIME_UNSET means there is no discontinuity to report.
        return C.TIME_UNSET;
    }

    @Override
    public long seekToUs(long positionUs) {
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        // TIME_END_OF_SOURCE, here and for the next load position, tells the player that
        // everything is loaded.
        return C.TIME_END_OF_SOURCE;
    }

    @Override
    public long getNextLoadPositionUs() {
        return C.TIME_END_OF_SOURCE;
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // There is nothing to load, so a request to continue loading never makes progress.
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    @Override
    public String toString() {
        return "EmptyMediaPeriod(" + periodIndex + ")";
    }
}
