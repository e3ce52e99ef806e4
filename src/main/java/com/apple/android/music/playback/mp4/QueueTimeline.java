package com.apple.android.music.playback.mp4;

import android.util.SparseArray;

import com.a.a.a.v;
import com.apple.android.music.playback.format.TimeUtils;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueue;

/**
 * Timeline view over the queue, one window and one period per queue index, filled in from a child
 * timeline when one is known.
 */
final class QueueTimeline extends v {

    private final PlaybackQueue queue;
    private final SparseArray<v> timelines;

    QueueTimeline(PlaybackQueue queue, SparseArray<v> timelines) {
        this.queue = queue;
        this.timelines = timelines;
    }

    @Override
    public int a() {
        // Window and period counts both follow the queue's next index, so they always stay equal.
        return queue.getNextIndex();
    }

    @Override
    public b a(int index, b window, boolean setIds, long defaultPositionProjectionUs) {
        PlayerQueueItem item = queue.getQueueItem(index);
        v timeline = timelines.get(index);
        // The child timeline writes its first window into the same object, and the fields below
        // reuse what it wrote.
        if (timeline != null)
            timeline.a(0, window, setIds, defaultPositionProjectionUs);
        if (item != null) {
            long durationUs = TimeUtils.getDuration(item.getItem());
            Object id = setIds ? Long.valueOf(item.getPlaybackQueueId()) : null;
            // A child duration replaces the item's metadata duration unless the child reports it
            // as unset.
            if (timeline != null && window.i != -9223372036854775807L)
                durationUs = window.i;
            // With no child timeline, a known duration marks the window seekable and an unknown
            // one dynamic.
            window.a(id, -9223372036854775807L, -9223372036854775807L,
                    timeline != null ? window.d : durationUs != -9223372036854775807L,
                    timeline != null ? window.e : durationUs == -9223372036854775807L,
                    timeline != null ? window.h : 0, durationUs, index, index, timeline != null ? window.j : 0);
        } else if (setIds) {
            window.a = -1;
        }
        return window;
    }

    @Override
    public int b() {
        return queue.getNextIndex();
    }

    @Override
    public a a(int index, a period, boolean setIds) {
        PlayerQueueItem item = queue.getQueueItem(index);
        v timeline = timelines.get(index);
        if (timeline != null)
            timeline.a(0, period, setIds);
        if (item != null) {
            Object id = setIds ? Long.valueOf(item.getPlaybackQueueId()) : null;
            period.a(id, id, index, timeline != null ? period.a() : TimeUtils.getDuration(item.getItem()), timeline != null ? period.c() : 0);
        } else if (setIds) {
            period.a = -1;
        }
        return period;
    }

    @Override
    public int a(Object uid) {
        // A playback id whose item is missing or not playable maps to -1, so the player treats it
        // as unknown.
        int index = queue.indexOfPlaybackId((Long) uid);
        if (queue.getQueueItem(index) == null || !queue.isPlayableAt(index))
            return -1;
        return index;
    }

    @Override
    public int a(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        int index = queue.getGroupIndex(windowIndex);
        if (index == -1)
            return -1;
        return index;
    }
}
