/*
 * Receives text cues from the player as an ExoPlayer TextOutput, wraps each cue in a
 * MetadataWrapper and hands the wrapped list to every registered listener. Both onCues overloads
 * end in the same list-based dispatch.
 */
package com.apple.android.music.playback.events;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MetadataEventDispatcher implements TextOutput {

    /**
     * The copy-on-write set ignores duplicate listeners, and each dispatch loop iterates over a
     * snapshot, so adding a listener mid-dispatch does not disturb it.
     */
    private final Set<WrappedItemsListener> listeners = new CopyOnWriteArraySet<>();

    public MetadataEventDispatcher() {

    }

    public void addListener(final WrappedItemsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCues(final List<Cue> items) {
        for (final MetadataEventDispatcher.WrappedItemsListener listener : listeners) {
            // wrapItems runs once per listener, so each listener receives its own new list and
            // wrappers.
            listener.onItemsReady(wrapItems(items));
        }
    }

    @Override
    public void onCues(final CueGroup cueGroup) {
        onCues(cueGroup.cues);
    }

    private List<Object> wrapItems(final List<Cue> items) {
        final List<Object> metadataItems = new ArrayList<>();
        for (final Cue item : items) {
            metadataItems.add(new MetadataWrapper(item));
        }
        return metadataItems;
    }

    public interface WrappedItemsListener {
        void onItemsReady(final List<Object> items);
    }
}
