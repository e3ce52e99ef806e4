package com.apple.android.music.playback.events;

import com.a.a.a.h.a_2;
import com.a.a.a.h.j;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MetadataEventDispatcher implements j {

    private final Set<WrappedItemsListener> listeners = new CopyOnWriteArraySet<>();

    public MetadataEventDispatcher() {

    }

    public void addListener(final WrappedItemsListener listener) {
        listeners.add(listener);
    }

    /**
     * A fresh wrapped list is built for each listener, so one listener changing its list does not
     * affect the others.
     */
    @Override
    public void a(final List<a_2> items) {
        for (final MetadataEventDispatcher.WrappedItemsListener listener : listeners) {
            listener.onItemsReady(wrapItems(items));
        }
    }

    private List<Object> wrapItems(final List<a_2> items) {
        final List<Object> metadataItems = new ArrayList<>();
        for (final a_2 item : items) {
            metadataItems.add(new MetadataWrapper(item));
        }
        return metadataItems;
    }

    public interface WrappedItemsListener {
        void onItemsReady(final List<Object> items);
    }
}
