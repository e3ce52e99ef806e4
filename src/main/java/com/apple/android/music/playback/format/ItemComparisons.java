package com.apple.android.music.playback.format;

import com.a.a.a.j_2;
import com.a.a.a.k.q;

import java.util.Arrays;

/**
 * Compares two j_2 items field by field. Returns false when either is null or their runtime
 * classes differ.
 */
public final class ItemComparisons {

    public static boolean itemsEqual(j_2 item1, j_2 item2) {
        // The cheap scalar checks run before the object and array comparisons. The size check on h
        // comes last so that the loop below can index both lists safely.
        if (item1 == null || item2 == null || item2.getClass() != item1.getClass() || item1.b != item2.b || item1.j != item2.j || item1.k != item2.k || item1.l != item2.l || item1.m != item2.m || item1.n != item2.n || item1.o != item2.o || item1.r != item2.r || item1.s != item2.s || item1.t != item2.t || item1.w != item2.w || item1.x != item2.x || !q.a(item1.a, item2.a) || item1.z != item2.z || !q.a(item1.e, item2.e) || !q.a(item1.f, item2.f) || !q.a(item1.c, item2.c) || !q.a(item1.i, item2.i) || !q.a(item1.q_2, item2.q_2) || !Arrays.equals(item1.p, item2.p) || item1.h.size() != item2.h.size()) {
            return false;
        }
        // Each element of h is compared by array content, not by reference, and in order.
        for (int i = 0; i < item1.h.size(); i++) {
            if (!Arrays.equals(item1.h.get(i), item2.h.get(i))) {
                return false;
            }
        }
        return true;
    }
}
