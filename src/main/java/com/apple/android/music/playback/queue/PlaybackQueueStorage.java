/*
 * Saves and restores the playback queue as two files in the session's queue directory, queue_items
 * and queue_properties. Each file is written through AtomicFile and begins with a version int of
 * 1. The contents come from and go to the PlaybackQueueManager callbacks: saveQueue and
 * restoreQueue for items, saveState and restoreState for properties. restore reads items, then
 * properties, then asks the manager to load its providers; a read error resets the queue instead.
 */
package com.apple.android.music.playback.queue;

import android.util.AtomicFile;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class PlaybackQueueStorage {

    private final PlayerEnvironment session;
    private final PlaybackQueueManager callbacks;

    PlaybackQueueStorage(final PlayerEnvironment session, final PlaybackQueueManager callbacks) {
        this.session = session;
        this.callbacks = callbacks;
    }

    /*
     * Restores the queue items and properties from the queue directory
     * */
    void restore() {
        // Items are read before properties. When the directory is null or unreadable, nothing is
        // read, but loadProviders still runs.
        final File queueDir = session.getQueueDir();
        if (queueDir != null && queueDir.canRead()) {
            try {
                readItems(queueDir);
                readProperties(queueDir);
                callbacks.loadProviders();
            } catch (IOException exception) {
                // A missing file lands here as an IOException, since AtomicFile.openRead throws
                // FileNotFoundException. After a reset, loadProviders is skipped.
                callbacks.resetQueue(exception);
            } catch (ClassNotFoundException exception) {
                callbacks.resetQueue(exception);
            }
        } else {
            final FileNotFoundException exception = new FileNotFoundException("Invalid directory for playback queue storage");
            callbacks.loadProviders();
        }
    }

    void saveProperties() {
        File queueDir = session.getQueueDir();
        if (queueDir != null && queueDir.canWrite()) {
            // AtomicFile writes to a new file that finishWrite swaps in and failWrite discards, so
            // a failed save leaves the previous file in place.
            final AtomicFile output = new AtomicFile(new File(queueDir, "queue_properties"));
            FileOutputStream stream = null;
            try {
                stream = output.startWrite();
                final ObjectOutputStream objectOutput = new ObjectOutputStream(stream);
                // Version header; readItems and readProperties reset the queue on any other value.
                objectOutput.writeInt(1);
                callbacks.saveState(objectOutput);
                // Flushes first because ObjectOutputStream buffers its output and finishWrite
                // closes the underlying stream.
                objectOutput.flush();
                output.finishWrite(stream);
            } catch (IOException exception) {
                output.failWrite(stream);
            }
        }
    }

    void saveItems() {
        File queueDir = session.getQueueDir();
        if (queueDir != null && queueDir.canWrite()) {
            final AtomicFile output = new AtomicFile(new File(queueDir, "queue_items"));
            FileOutputStream stream = null;
            try {
                stream = output.startWrite();
                final ObjectOutputStream objectOutput = new ObjectOutputStream(stream);
                objectOutput.writeInt(1);
                callbacks.saveQueue(objectOutput);
                objectOutput.flush();
                output.finishWrite(stream);
            } catch (IOException exception) {
                output.failWrite(stream);
            }
        }
    }

    private void readItems(final File queueDir) throws IOException, ClassNotFoundException {
        final AtomicFile input = new AtomicFile(new File(queueDir, "queue_items"));
        FileInputStream stream = null;
        ObjectInputStream objectInput = null;
        try {
            objectInput = new ObjectInputStream(stream = input.openRead());
            // On a version mismatch the queue is reset and restoreQueue is not called, but restore
            // still goes on to read the properties.
            if (objectInput.readInt() == 1) {
                callbacks.restoreQueue(objectInput);
            } else {
                callbacks.resetQueue(new IllegalStateException());
            }
        } finally {
            // Closing the ObjectInputStream also closes the file stream. The stream is closed on
            // its own only when the ObjectInputStream constructor failed, for example on a corrupt
            // header. Close errors are ignored.
            if (objectInput != null) {
                try {
                    objectInput.close();
                } catch (IOException exception) {
                }
            } else if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    private void readProperties(final File queueDir) throws IOException {
        final AtomicFile input = new AtomicFile(new File(queueDir, "queue_properties"));
        FileInputStream stream = null;
        ObjectInputStream objectInput = null;
        try {
            objectInput = new ObjectInputStream(stream = input.openRead());
            if (objectInput.readInt() == 1) {
                callbacks.restoreState(objectInput);
            } else {
                callbacks.resetQueue(new IllegalStateException());
            }
        } finally {
            if (objectInput != null) {
                try {
                    objectInput.close();
                } catch (IOException exception) {
                }
            } else if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exception) {
                }
            }
        }
    }
}
