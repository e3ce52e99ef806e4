package com.apple.android.music.playback.core;

import android.net.Uri;

import com.a.a.a.g.n;
import com.a.a.a.j.b;
import com.a.a.a.m;
import com.a.a.a.s;
import com.apple.android.music.playback.format.UriUtils;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

final class QueueAwareLoadControl implements m {
    private final PlaybackPlayer player;
    private final PlayerEnvironment environment;
    private final m loadControl;

    QueueAwareLoadControl(PlaybackPlayer player, PlayerEnvironment environment) {
        this.player = player;
        this.environment = environment;
        loadControl = new com.a.a.a.c_2(
                new com.a.a.a.j.f(true, 65536),
                50000,
                50000,
                5000L,
                10000L);
    }

    @Override
    public void a() {
        loadControl.a();
    }

    @Override
    public void a(s[] renderers, n trackGroups, com.a.a.a.i.f trackSelections) {
        loadControl.a(renderers, trackGroups, trackSelections);
    }

    @Override
    public void b() {
        loadControl.b();
    }

    @Override
    public void c() {
        loadControl.c();
    }

    @Override
    public b d() {
        return loadControl.d();
    }

    @Override
    public boolean a(long bufferedDurationUs, boolean playing) {
        return loadControl.a(bufferedDurationUs, playing);
    }

    @Override
    public boolean a(long bufferedDurationUs) {
        return loadControl.a(bufferedDurationUs);
    }

    @Override
    public boolean a(com.a.a.a.g.g.b loadingPeriod, com.a.a.a.g.f mediaPeriodHolder) {
        if (environment.isStorageAvailable() && environment.isNetworkAvailable()) {
            PlayerQueueItem prevQueueItem = player.getItemAt(loadingPeriod.b - 1);
            PlayerQueueItem nextQueueItem = player.getItemAt(loadingPeriod.b);
            if (prevQueueItem != null && nextQueueItem != null) {
                PlayerMediaItem prevItem = prevQueueItem.getItem();
                PlayerMediaItem nextItem = nextQueueItem.getItem();
                if (prevItem.isPrefetchable() && nextItem.isPrefetchable()) {
                    // a next item that is already a readable local file needs no loading
                    if (nextItem.getAssetUrl() != null && UriUtils.isReadableFile(Uri.parse(nextItem.getAssetUrl()))) {
                        return false;
                    }

                    return !mediaPeriodHolder.f();
                }
            }

            return false;
        }

        return false;
    }
}
