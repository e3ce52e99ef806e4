package com.apple.android.music.playback.mp4;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.AssetNotFoundException;

import java.io.IOException;

/**
 * Runs asset loads on the resource manager's loader thread, and runs a failed load again after a
 * growing delay: up to three times, unless the service has no asset for the item.
 */
public final class RetryPolicy {
    private static final int MAX_RETRIES = 3;
    private static final long FIRST_DELAY_MS = 1000;

    private final ResourceManager resourceManager;

    public RetryPolicy(PlayerEnvironment environment, ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    void execute(Runnable load) {
        resourceManager.schedule(load, 0);
    }

    /**
     * Returns false when the load is not tried again.
     */
    boolean retry(Runnable load, int retries, IOException error) {
        // The first failure passes 1, so the fourth failure ends the load after four attempts. A
        // missing asset ends it at once.
        if (retries > MAX_RETRIES || error instanceof AssetNotFoundException) {
            return false;
        }
        // The delay doubles: retries 1, 2 and 3 wait 1000, 2000 and 4000 ms.
        resourceManager.schedule(load, FIRST_DELAY_MS << (retries - 1));
        return true;
    }
}
