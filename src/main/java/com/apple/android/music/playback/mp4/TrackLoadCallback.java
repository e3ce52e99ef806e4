/*
 * Acts as the caller registered with one track's media source. Each refresh stores the track's
 * timeline in the given map under trackIndex, replacing any earlier one. It then builds a new
 * QueueTimeline over the queue and every timeline in the map and reports it to the outer caller.
 * Other holders of the same map see the update.
 */
package com.apple.android.music.playback.mp4;

import android.util.LongSparseArray;

import com.apple.android.music.playback.queue.PlaybackQueue;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Records a loaded track's timeline under its queue id and forwards a fresh timeline over all
 * formats gathered so far.
 */
final class TrackLoadCallback implements MediaSource.MediaSourceCaller {

    private final PlaylistMediaSource track;
    private final PlaybackQueue queue;
    private final long trackIndex;
    private final LongSparseArray<Timeline> formats;
    private final MediaSource.MediaSourceCaller callback;

    TrackLoadCallback(final PlaylistMediaSource track,
                      final PlaybackQueue queue,
                      final long trackIndex,
                      final LongSparseArray<Timeline> formats,
                      final MediaSource.MediaSourceCaller callback) {
        this.track = track;
        this.queue = queue;
        this.trackIndex = trackIndex;
        this.formats = formats;
        this.callback = callback;
    }

    @Override
    public void onSourceInfoRefreshed(final MediaSource source,
                  final Timeline track) {
        formats.put(trackIndex, track);
        // The parameter named track shadows the field, so this.track is the playlist source, and
        // the outer caller sees the event as coming from it.
        callback.onSourceInfoRefreshed(this.track, new QueueTimeline(queue, formats));
    }
}
