/*
 * Yields each index from 0 to size-1 once, in random order, and returns startIndex first unless it
 * is -1; once all are used it returns -1. Random picks are redrawn until an unvisited index comes
 * up. For example, with size 3 and start 1 the first call gives 1, the next two give 0 and 2 in
 * either order, and then -1.
 */
package com.apple.android.music.playback.queue;

import java.util.BitSet;
import java.util.Random;

/**
 * Implements a random index generator for implementing item contiguous shuffle
 * @hide
 */
/* package */  final class ShuffledIndexGenerator implements IndexGenerator {

    private final int startIndex;
    private final int size;
    private final BitSet visited;
    private final Random random;

    ShuffledIndexGenerator(final int startIndex, final int size) {
        this.startIndex = startIndex;
        this.size = size;
        random = new Random();
        visited = new BitSet(size);
    }

    @Override
    public int nextIndex() {
        if (startIndex != -1 && !visited.get(startIndex)) {
            visited.set(startIndex);
            return startIndex;
        } else if (visited.cardinality() == size) {
            return -1;
        } else {
            int nextIndex = random.nextInt(size);
            while (visited.get(nextIndex)) {
                nextIndex = random.nextInt(size);
            }
            visited.set(nextIndex);
            return nextIndex;
        }
    }

}
