package com.apple.android.music.playback.tracks;

import com.a.a.a.f.b.i;
import com.a.a.a.f.b.j;
import com.a.a.a.f.b.k;
import com.a.a.a.f.f;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Converts incoming metadata entries to TrackMetadata and fans them out to all registered
 * listeners.
 */
public final class MetadataDispatcher implements f {

    /**
     * Copy-on-write lets listeners be added while a dispatch is iterating.
     */
    private final Set<TrackListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(final TrackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void a(final com.a.a.a.f.a_2 metadata) {
        final int length = metadata.a();
        final List<TrackMetadata> tracks = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            final TrackMetadata track = createTrackInfo(metadata.a(i));
            if (track != null) {
                tracks.add(track);
            }
        }
        // Listeners are not called when no entry was of a recognised type.
        if (!tracks.isEmpty()) {
            for (final TrackListener listener : listeners) {
                listener.onTracksChanged(tracks);
            }
        }
    }

    private TrackMetadata createTrackInfo(final com.a.a.a.f.a_2.a entry) {
        if (entry instanceof j) {
            return new TextInformationMetadata((j) entry);
        } else if (entry instanceof i) {
            return new PrivateMetadata((i) entry);
        } else if (entry instanceof k) {
            return new UrlLinkMetadata((k) entry);
        }
        // Unrecognised entry types are dropped.
        return null;
    }

    public interface TrackListener {
        void onTracksChanged(final List<TrackMetadata> tracks);
    }
}
