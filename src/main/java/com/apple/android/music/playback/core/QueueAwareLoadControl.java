/*
 * Wraps an ExoPlayer DefaultLoadControl and forwards every lifecycle and buffering decision to it
 * except two. shouldContinueLoading stops loading for a later item that has nothing buffered yet.
 * shouldPrefetch, from PrefetchGate, decides whether the next queue item may be fetched ahead,
 * based on storage, the network and the two items involved. Queue items are looked up in the
 * player by the loading period's uid, which is cast to an Integer queue index.
 */
package com.apple.android.music.playback.core;

import android.net.Uri;

import com.apple.android.music.playback.format.UriUtils;
import com.apple.android.music.playback.mp4.PrefetchGate;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

final class QueueAwareLoadControl implements LoadControl, PrefetchGate {
    private final PlaybackPlayer player;
    private final PlayerEnvironment environment;
    private final LoadControl loadControl;

    QueueAwareLoadControl(PlaybackPlayer player, PlayerEnvironment environment) {
        this.player = player;
        this.environment = environment;
        // Minimum and maximum buffer are both 50 s, so loading aims at a 50 s buffer. Playback
        // starts once 5 s are buffered, or 10 s after a rebuffer. The allocator trims on reset and
        // hands out 65,536-byte segments.
        loadControl = new DefaultLoadControl.Builder().setAllocator(
                new DefaultAllocator(true, 65536)).setBufferDurationsMs(
                50000,
                50000,
                5000,
                10000).build();
    }

    @Override
    public void onPrepared() {
        loadControl.onPrepared();
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        loadControl.onTracksSelected(renderers, trackGroups, trackSelections);
    }

    @Override
    public void onStopped() {
        loadControl.onStopped();
    }

    @Override
    public void onReleased() {
        loadControl.onReleased();
    }

    @Override
    public Allocator getAllocator() {
        return loadControl.getAllocator();
    }

    @Override
    public long getBackBufferDurationUs() {
        return loadControl.getBackBufferDurationUs();
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return loadControl.retainBackBufferFromKeyframe();
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean playing, long targetLiveOffsetUs) {
        return loadControl.shouldStartPlayback(bufferedDurationUs, playbackSpeed, playing, targetLiveOffsetUs);
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        // A later item with nothing buffered isn't prepared yet (its asset, licence or playback start is still to
        // come): the player counts it as loading until then, and must not wait on it to start the items before it.
        if (playbackPositionUs < 0 && bufferedDurationUs + playbackPositionUs <= 0) {
            // For example, a position of -3,000,000 us with 2,000,000 us buffered sums to
            // -1,000,000, so loading stops here.
            return false;
        }
        // All other cases go to the default control unchanged.
        return loadControl.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
    }

    @Override
    public boolean shouldPrefetch(MediaSource.MediaPeriodId loadingPeriod, MediaPeriod mediaPeriod) {
        if (environment.isStorageAvailable() && environment.isNetworkAvailable()) {
            // The uid is cast to Integer; the item at uid - 1 precedes the loading one, and both
            // must exist for a prefetch.
            PlayerQueueItem prevQueueItem = player.getItemAt((Integer) loadingPeriod.periodUid - 1);
            PlayerQueueItem nextQueueItem = player.getItemAt((Integer) loadingPeriod.periodUid);
            if (prevQueueItem != null && nextQueueItem != null) {
                PlayerMediaItem prevItem = prevQueueItem.getItem();
                PlayerMediaItem nextItem = nextQueueItem.getItem();
                // Both neighbouring items must allow prefetching.
                if (prevItem.isPrefetchable() && nextItem.isPrefetchable()) {
                    // a next item that is already a readable local file needs no loading
                    if (nextItem.getAssetUrl() != null && UriUtils.isReadableFile(Uri.parse(nextItem.getAssetUrl()))) {
                        return false;
                    }

                    // Allows a prefetch only while the period is not already loading.
                    return !mediaPeriod.isLoading();
                }
            }

            // A missing item, or one that isn't prefetchable, refuses the prefetch.
            return false;
        }

        // No storage or no network also refuses.
        return false;
    }
}
