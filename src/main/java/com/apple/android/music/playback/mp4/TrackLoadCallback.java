package com.apple.android.music.playback.mp4;

import android.util.SparseArray;

import com.a.a.a.v;
import com.apple.android.music.playback.queue.PlaybackQueue;

/**
 * Records a loaded track's timeline at its queue index and forwards a fresh timeline over all
 * formats gathered so far.
 */
final class TrackLoadCallback implements com.a.a.a.g.g.a {

    private final PlaylistMediaSource track;
    private final PlaybackQueue queue;
    private final int trackIndex;
    private final SparseArray<v> formats;
    private final com.a.a.a.g.g.a callback;

    TrackLoadCallback(final PlaylistMediaSource track,
                      final PlaybackQueue queue,
                      final int trackIndex,
                      final SparseArray<v> formats,
                      final com.a.a.a.g.g.a callback) {
        this.track = track;
        this.queue = queue;
        this.trackIndex = trackIndex;
        this.formats = formats;
        this.callback = callback;
    }

    @Override
    public void a(final com.a.a.a.g.g source,
                  final com.a.a.a.v track,
                  final Object manifest) {
        // The shared formats map is mutated, so every timeline built afterward sees this track.
        formats.put(trackIndex, track);
        callback.a(this.track, new QueueTimeline(queue, formats), null);
    }
}
