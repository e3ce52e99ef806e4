/*
 * Receives raw sample bytes and can be flushed; TextRenderer flushes it before replacing it on a
 * key change or when disabled.
 */
package com.apple.android.music.playback.sink;

import java.nio.ByteBuffer;

public interface AudioSink {

    int handleBuffer(ByteBuffer buffer);

    void flush();
}
