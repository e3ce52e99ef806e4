/*
 * Persists and restores the last playback position of one item in a small versioned file named
 * properties inside the player cache dir. save writes version 1, the id, the position and the
 * current time through an AtomicFile, so readers see either the old file or the whole new one.
 * loadLastPosition returns the position only when the version and id match and the entry is at
 * most 12 hours old; otherwise it returns -1.
 */
package com.apple.android.music.playback.core;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class PlaybackPropertiesStore {
    static void save(PlayerEnvironment environment, long id, long position) {
        File playerCacheDir = environment.getPlayerCacheDir();
        // Nothing is saved when the cache dir is missing or not writable.
        if (playerCacheDir != null && playerCacheDir.canWrite()) {
            AtomicFile output = new AtomicFile(new File(playerCacheDir, "properties"));
            FileOutputStream stream = null;
            try {
                stream = output.startWrite();
                ObjectOutputStream objects = new ObjectOutputStream(stream);
                objects.writeInt(1);

                String.format("saving: %d %d", id, position);
                objects.writeLong(id);
                objects.writeLong(position);
                objects.writeLong(System.currentTimeMillis());

                objects.flush();
                output.finishWrite(stream);
            } catch (IOException e) {
                // failWrite discards the partial file and keeps the previous one.
                output.failWrite(stream);
            }
        }
    }

    static long loadLastPosition(PlayerEnvironment environment, long id) {
        // -1 serves as the no-position value both as input and as output.
        if (id == -1L) {
            return -1L;
        }

        File playerCacheDir = environment.getPlayerCacheDir();
        // Checks canWrite rather than canRead, so an unwritable dir also yields -1.
        if (playerCacheDir != null && playerCacheDir.canWrite()) {
            AtomicFile input = new AtomicFile(new File(playerCacheDir, "properties"));
            FileInputStream file = null;
            ObjectInputStream stream = null;
            try {
                file = input.openRead();
                stream = new ObjectInputStream(file);
                int version = stream.readInt();
                if (version == 1) {
                    long savedId = stream.readLong();
                    // A file saved for a different id is ignored.
                    if (savedId != id) {
                        String.format("invalid id: %d", savedId);
                        return -1L;
                    }

                    long position = stream.readLong();
                    long timestamp = stream.readLong();
                    long now = System.currentTimeMillis();

                    // saved positions expire after 12 hours
                    long hours = 12L;
                    long ttl = 1000L * 3600L * hours;
                    // For example, saved at 0 and read at 43,200,001 ms, one ms past the
                    // 43,200,000 ms limit, it returns -1; exactly 12 hours still returns the
                    // position.
                    if ((now - timestamp) > ttl) {
                        return -1L;
                    }

                    return position;
                }

                // Any other version counts as no data.
                return -1L;
            } catch (IOException ioe) {
                return -1L;
            } finally {
                try {
                    // Closing the object stream also closes the file stream beneath it, so only
                    // one needs closing.
                    if (stream != null) {
                        stream.close();
                    } else if (file != null) {
                        file.close();
                    }
                } catch (IOException ioe1) {
                }
            }
        }

        return -1L;
    }
}
