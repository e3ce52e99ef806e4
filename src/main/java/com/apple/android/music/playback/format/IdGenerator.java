/*
 * Hands out random 64-bit ids from a secure random source, drawing into one shared buffer under
 * the instance lock.
 */
package com.apple.android.music.playback.format;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public final class IdGenerator {
    /**
     * This buffer is shared across calls, which is why nextId is synchronized.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(8);
    private final SecureRandom random = new SecureRandom();

    /** Returns a random non-zero id. */
    public synchronized long nextId() {
        long id;
        // The eight bytes are read in the buffer's default big-endian order.
        for (id = 0; id == 0; id = this.buffer.getLong(0)) {
            this.random.nextBytes(this.buffer.array());
        }
        return id;
    }
}
