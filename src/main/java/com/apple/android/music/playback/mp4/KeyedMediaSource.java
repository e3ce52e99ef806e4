package com.apple.android.music.playback.mp4;

import com.a.a.a.e_2;
import com.a.a.a.g.f;
import com.a.a.a.g.g;
import com.a.a.a.v;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;

/**
 * Source with one placeholder window of unknown duration; the real timeline comes from each period
 * once its inner source reports.
 */
public final class KeyedMediaSource implements g, g.a {

    private final String cacheKey;
    private final PlayerMediaItem item;
    private final PlayerEnvironment request;
    private final AssetRequestCallback controller;
    private final MediaSourceProvider callback;
    private e_2 player;
    private g.a sourceListener;

    KeyedMediaSource(PlayerMediaItem item, String cacheKey, PlayerEnvironment request,
                     AssetRequestCallback controller, MediaSourceProvider callback) {
        this.item = item;
        this.cacheKey = cacheKey;
        this.request = request;
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void a(e_2 player, boolean isTopLevelSource, g.a listener) {
        this.player = player;
        this.sourceListener = listener;
        // The unset-time constant for both times, with a dynamic, non-seekable window, tells the
        // player the length is not known yet.
        listener.a(this, new com.a.a.a.g.l(-9223372036854775807L,
                -9223372036854775807L, 0, 0, false, true), null);
    }

    @Override
    public void a() {
        // Do nothing
    }

    @Override
    public f a(g.b id, com.a.a.a.j.b allocator) {
        return new KeyedMediaPeriod(item, cacheKey, request, player,
                this, id, allocator, controller, callback);
    }

    @Override
    public void a(f period) {
        ((KeyedMediaPeriod) period).release();
    }

    @Override
    public void b() {
        this.sourceListener = null;
        this.player = null;
    }

    @Override
    public void a(g media, v timeline, Object obj) {
        // Timelines that arrive after release are dropped.
        if (sourceListener != null) {
            sourceListener.a(this, timeline, obj);
        }
    }
}
