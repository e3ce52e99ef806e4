/*
 * Growable list of primitive longs kept in a backing array whose first count slots are live; slots
 * past count keep stale values that are never read. add and insert grow the array through
 * ensureCapacity before writing, and removeAt shifts the tail left. equals and hashCode look only
 * at the live slots, so two lists with different capacities but the same contents compare equal
 * and hash alike.
 */
package com.apple.android.music.playback.format;

import java.util.Arrays;

public final class LongList {
    /**
     * This shared zero-length array marks a list that has never grown; ensureCapacity checks for
     * it by identity to make the first allocation at least 10 slots.
     */
    private static final long[] EMPTY = new long[0];
    private long[] elements = EMPTY;
    private int count = 0;

    public LongList() {
    }

    /**
     * Exactly initialCapacity slots are allocated. A zero argument gives a new empty array rather
     * than EMPTY, so the minimum of 10 does not apply and the first add grows the array to 1 slot.
     */
    public LongList(int initialCapacity) {
        this.elements = new long[initialCapacity];
    }

    public void add(long value) {
        ensureCapacity(this.count + 1);
        long[] jArr = this.elements;
        int i = this.count;
        this.count = i + 1;
        jArr[i] = value;
    }

    public void insert(int index, long value) {
        if (index < 0 || index > this.count) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(this.count + 1);
        long[] jArr = this.elements;
        // The count - index tail shifts one slot right; when index equals count nothing moves and
        // the value is appended.
        System.arraycopy(jArr, index, jArr, index + 1, this.count - index);
        this.elements[index] = value;
        this.count++;
    }

    public long removeAt(int index) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        long removed = this.elements[index];
        // This is the number of elements after index; removing the last element moves nothing.
        int delta = (this.count - index) - 1;
        if (delta > 0) {
            long[] jArr = this.elements;
            System.arraycopy(jArr, index + 1, jArr, index, delta);
        }
        this.count--;
        return removed;
    }

    public long get(int index) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        return this.elements[index];
    }

    public int size() {
        return this.count;
    }

    /**
     * Only the count resets; old values stay in the array but lie past count.
     */
    public void clear() {
        this.count = 0;
    }

    public int indexOf(long value) {
        for (int i = 0; i < this.count; i++) {
            if (this.elements[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Grows the backing array by half its length, capped just below Integer.MAX_VALUE. */
    public void ensureCapacity(int numberOfThingsToAdd) {
        // The argument is the total capacity needed, not an increment. Example from empty: add
        // passes 1, which is raised to 10, so the first array holds 10 slots; the eleventh add
        // asks for 11, and 10 + 5 = 15 is chosen.
        if (this.elements == EMPTY && numberOfThingsToAdd < 10) {
            numberOfThingsToAdd = 10;
        }
        long[] current = this.elements;
        if (numberOfThingsToAdd - current.length > 0) {
            int length = current.length;
            int newCapacity = length + (length >> 1);
            if (newCapacity - numberOfThingsToAdd >= 0) {
                numberOfThingsToAdd = newCapacity;
            }
            int capacity = numberOfThingsToAdd - 2147483639 > 0 ? 2147483639 : numberOfThingsToAdd;
            this.elements = Arrays.copyOf(this.elements, capacity);
        }
    }

    @Override
    public int hashCode() {
        int code = 1;
        for (int i = 0; i < this.count; i++) {
            long value = this.elements[i];
            // Each value is folded the way Long.hashCode does, and the results are combined like
            // Arrays.hashCode over the live prefix, so equal lists hash equally.
            code = (code * 31) + ((int) (value ^ (value >>> 32)));
        }
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LongList)) {
            return false;
        }
        LongList other = (LongList) obj;
        if (this.count != other.count) {
            return false;
        }
        long[] otherEls = other.elements;
        for (int i = 0; i < this.count; i++) {
            if (this.elements[i] != otherEls[i]) {
                return false;
            }
        }
        return true;
    }
}
