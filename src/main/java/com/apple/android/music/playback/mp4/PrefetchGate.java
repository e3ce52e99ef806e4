package com.apple.android.music.playback.mp4;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;

/**
 * Decides whether a period that is not yet playing may go on loading ahead of playback. The
 * period id's uid is the period's queue index.
 */
public interface PrefetchGate {
    /**
     * Returns true to let the loading period keep loading ahead.
     */
    boolean shouldPrefetch(MediaPeriodId loadingPeriod, MediaPeriod mediaPeriodHolder);
}
