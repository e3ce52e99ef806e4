/*
 * Turns ExoPlayer metadata into TrackMetadata objects by mapping ID3 text information, private and
 * URL link frames to wrapper types and dropping any other entry. The resulting list goes to each
 * registered listener, but only when at least one entry matched.
 */
package com.apple.android.music.playback.tracks;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MetadataDispatcher implements MetadataOutput {

    /**
     * A copy-on-write set, so duplicates are ignored and dispatch iterates over a snapshot.
     */
    private final Set<TrackListener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(final TrackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onMetadata(final Metadata metadata) {
        final int length = metadata.length();
        // The entry count is an upper bound, since unsupported entries are left out.
        final List<TrackMetadata> tracks = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            final TrackMetadata track = createTrackInfo(metadata.get(i));
            if (track != null) {
                tracks.add(track);
            }
        }
        // Metadata with no supported frames, including an empty Metadata, produces no callback.
        if (!tracks.isEmpty()) {
            for (final TrackListener listener : listeners) {
                // All listeners receive the same list instance.
                listener.onTracksChanged(tracks);
            }
        }
    }

    private TrackMetadata createTrackInfo(final Metadata.Entry entry) {
        if (entry instanceof TextInformationFrame) {
            return new TextInformationMetadata((TextInformationFrame) entry);
        } else if (entry instanceof PrivFrame) {
            return new PrivateMetadata((PrivFrame) entry);
        } else if (entry instanceof UrlLinkFrame) {
            return new UrlLinkMetadata((UrlLinkFrame) entry);
        }
        // Null marks an unsupported entry type, which the caller skips.
        return null;
    }

    public interface TrackListener {
        void onTracksChanged(final List<TrackMetadata> tracks);
    }
}
