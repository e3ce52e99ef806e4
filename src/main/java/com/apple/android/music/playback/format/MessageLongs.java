package com.apple.android.music.playback.format;

import android.os.Message;

/** Stores a long in the two int arguments of a message (high half in arg1, low half in arg2). */
public final class MessageLongs {

    /**
     * The caller's message is changed in place and returned, so calls can be chained.
     */
    public static Message putLong(Message message, long data) {
        message.arg1 = (int) (data >> 32);
        message.arg2 = (int) data;
        return message;
    }

    public static long getLong(Message message) {
        // arg2 is masked to 32 bits. Without the mask, a negative low half would sign-extend and
        // overwrite arg1's bits.
        return (((long) message.arg1) << 32) | (((long) message.arg2) & 4294967295L);
    }
}
