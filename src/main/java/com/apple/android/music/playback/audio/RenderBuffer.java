package com.apple.android.music.playback.audio;

import com.a.a.a.b.f;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs a decode buffer with a ready flag that is set on the feeding thread and cleared on
 * underrun.
 */
public class RenderBuffer {
    private AtomicBoolean ready = new AtomicBoolean();
    private f buffer = new f(2);

    public RenderBuffer(int bufferSize) {
        super();
        this.buffer.e(bufferSize);
    }

    void reset() {
        this.ready.set(false);
        // The inner object of the buffer is cleared before the buffer itself.
        this.buffer.b.a();
        this.buffer.a();
    }

    boolean isReady() {
        return this.ready.get();
    }

    void setReady(boolean ready) {
        this.ready.set(ready);
    }

    f getBuffer() { return this.buffer; }
}
