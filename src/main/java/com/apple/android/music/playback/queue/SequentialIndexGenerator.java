/*
 * Yields size consecutive indexes starting at startValue, then -1 on every later call. For
 * example, start 5 with size 2 gives 5, 6, -1.
 */
package com.apple.android.music.playback.queue;

/**
 * @hide
 */
/* package */ final class SequentialIndexGenerator implements IndexGenerator {

    private int nextValue;
    private int remaining;

    SequentialIndexGenerator(final int size) {
        this(0, size);
    }

    SequentialIndexGenerator(final int startValue, final int size) {
        nextValue = startValue;
        remaining = size;
    }

    @Override
    public int nextIndex() {
        if (remaining <= 0) {
            return -1;
        }
        --remaining;
        return nextValue++;
    }

}
