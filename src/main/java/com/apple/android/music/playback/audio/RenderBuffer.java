/*
 * Pairs a KeyedInputBuffer with an atomic ready flag, so one ring slot can be marked busy while
 * the engine holds its data and freed again on underrun.
 */
package com.apple.android.music.playback.audio;

import java.util.concurrent.atomic.AtomicBoolean;

public class RenderBuffer {
    private AtomicBoolean ready = new AtomicBoolean();
    private KeyedInputBuffer buffer = new KeyedInputBuffer(2);

    public RenderBuffer(int bufferSize) {
        super();
        this.buffer.ensureSpaceForWrite(bufferSize);
    }

    void reset() {
        this.ready.set(false);
        this.buffer.keys.clear();
        this.buffer.clear();
    }

    boolean isReady() {
        return this.ready.get();
    }

    void setReady(boolean ready) {
        this.ready.set(ready);
    }

    KeyedInputBuffer getBuffer() { return this.buffer; }
}
