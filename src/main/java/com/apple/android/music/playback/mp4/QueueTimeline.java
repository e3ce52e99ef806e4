/*
 * Presents the playback queue as a timeline with one window and one period per queue item, both at
 * the item's index and identified by its queue id. Where a child source has stored a timeline
 * under that id in the shared map, its first window and period supply duration, flags and offsets;
 * otherwise the item's own duration is used. Queue and map are read on every call, so one instance
 * reflects later changes to either.
 */
package com.apple.android.music.playback.mp4;

import android.util.LongSparseArray;

import com.apple.android.music.playback.format.TimeUtils;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

final class QueueTimeline extends Timeline {

    private final PlaybackQueue queue;
    private final LongSparseArray<Timeline> timelines;

    QueueTimeline(PlaybackQueue queue, LongSparseArray<Timeline> timelines) {
        this.queue = queue;
        this.timelines = timelines;
    }

    @Override
    public int getWindowCount() {
        return queue.getItemCount();
    }

    @Override
    public Window getWindow(int index, Window window, long defaultPositionProjectionUs) {
        PlayerQueueItem item = queue.getQueueItem(index);
        // Child timelines are keyed by queue id, not index, so they follow their items when the
        // queue is reordered.
        Timeline timeline = item != null ? timelines.get(item.getPlaybackQueueId()) : null;
        if (timeline != null)
            timeline.getWindow(0, window, defaultPositionProjectionUs);
        if (item != null) {
            long durationUs = TimeUtils.getDuration(item.getItem());
            Object id = Long.valueOf(item.getPlaybackQueueId());
            // The child's duration replaces the item's only when known, so an unset child duration
            // keeps the item's own.
            if (timeline != null && window.durationUs != C.TIME_UNSET)
                durationUs = window.durationUs;
            // With no child timeline, a known duration marks the window seekable and an unknown
            // one dynamic.
            // A child without a default position starts at 0.
            window.set(id, null, null, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
                    timeline != null ? window.isSeekable : durationUs != C.TIME_UNSET,
                    timeline != null ? window.isDynamic : durationUs == C.TIME_UNSET, null,
                    timeline != null && window.defaultPositionUs != C.TIME_UNSET ? window.defaultPositionUs : 0, durationUs, index, index, timeline != null ? window.positionInFirstPeriodUs : 0);
        } else {
            // An index with no queue item leaves the window filled only with uid -1.
            window.uid = -1;
        }
        return window;
    }

    @Override
    public int getPeriodCount() {
        return queue.getItemCount();
    }

    @Override
    public Period getPeriod(int index, Period period, boolean setIds) {
        PlayerQueueItem item = queue.getQueueItem(index);
        Timeline timeline = item != null ? timelines.get(item.getPlaybackQueueId()) : null;
        if (timeline != null)
            timeline.getPeriod(0, period, setIds);
        if (item != null) {
            Object id = setIds ? Long.valueOf(item.getPlaybackQueueId()) : null;
            // Without a child timeline the period spans the item's duration from position 0; ids
            // are set only when asked for.
            period.set(id, id, index, timeline != null ? period.getDurationUs() : TimeUtils.getDuration(item.getItem()), timeline != null ? period.getPositionInWindowUs() : 0);
        } else if (setIds) {
            period.id = -1;
        }
        return period;
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        int index = queue.indexOfPlaybackId((Long) uid);
        // An id whose item is missing or not playable reports -1, so the player treats that period
        // as gone.
        if (queue.getQueueItem(index) == null || !queue.isPlayableAt(index))
            return -1;
        return index;
    }

    @Override
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        // Repeat-one stays on the window; else the queue gives its next playable index.
        int index = repeatMode == Player.REPEAT_MODE_ONE ? windowIndex : queue.getNextPlayableIndex(windowIndex);
        if (index == -1)
            return -1;
        return index;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        // The uid is the item's queue id, which createPeriod in the playlist source casts back to
        // Long.
        return getPeriod(periodIndex, new Period(), true).uid;
    }
}
