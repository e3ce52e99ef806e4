package com.apple.android.music.playback.mp4;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Owns the engine's loader thread, on which asset lookups run; release() stops it with the engine.
 */
public final class ResourceManager {
    private final ScheduledExecutorService loader;

    public ResourceManager(Context context) {
        // A single thread, so lookups and retries run one at a time in the order they fall due.
        this.loader = Executors.newSingleThreadScheduledExecutor();
    }

    void schedule(Runnable task, long delayMillis) {
        // After release() a task is dropped without running and without an exception.
        if (!loader.isShutdown()) {
            loader.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    public void release() {
        loader.shutdownNow();
    }
}
