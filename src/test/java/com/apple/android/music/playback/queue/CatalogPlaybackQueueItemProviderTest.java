/*
 * Checks CatalogPlaybackQueueItemProvider against the stub music services. A playlist loads its
 * song titles, a bad developer token makes the load fail, and a queue still takes a provider
 * inserted after one that fails. setUp starts the stub and stores only a user token. Each test
 * sets the developer token itself, either through load or directly, before an environment is
 * built. load starts a provider with a new PlaybackQueueManager and a single-thread executor, then
 * idles the main looper until a listener callback stores an outcome.
 */
package com.apple.android.music.playback.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.PlayerEnvironmentFactory;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.session.AuthPreferences;
import com.dalretra.sleep.stubs.MusicServicesServer;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogPlaybackQueueItemProviderTest {
    private Context context;

    @Before
    public void setUp() throws IOException {
        MusicServicesServer.start();
        context = RuntimeEnvironment.getApplication();
        AuthPreferences.getInstance(context).setUserToken("user-token");
    }

    @Test
    public void playlistLookupGivesItsSongsTitles() throws InterruptedException {
        PlaybackQueueItemProvider provider = new CatalogPlaybackQueueItemProvider.Builder()
                .containers(2, MusicServicesServer.SESSION_PLAYLIST_ID).build();

        // On success, onLoaded hands back the provider itself, so assertSame shows the load
        // finished without error.
        assertSame(provider, load(MusicServicesServer.developerToken(), provider));
        // The count is read after load, so it reflects what the lookup returned: three titles, in
        // the order the assertion lists.
        String[] titles = new String[provider.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = provider.getItemAt(i).getTitle();
        }
        assertArrayEquals(new String[]{"Quiet Lantern", "Harbor at Dusk", "Drifting Reeds"}, titles);
    }

    @Test
    public void lookupWithoutAValidDeveloperTokenFails() throws InterruptedException {
        PlaybackQueueItemProvider provider = new CatalogPlaybackQueueItemProvider.Builder().items(1, "1101").build();

        // A failed lookup reaches onLoadFailed, whose IOException becomes load's result. The count
        // stays 0, so nothing from the failed lookup is kept.
        assertTrue(load("not-a-token", provider) instanceof IOException);
        assertEquals(0, provider.getCount());
    }

    @Test
    public void aProviderInsertedTogetherWithOneThatFailsIsStillQueued() throws InterruptedException {
        AuthPreferences.getInstance(context).setDeveloperToken(MusicServicesServer.developerToken());
        PlayerEnvironment environment = PlayerEnvironmentFactory.create(context);
        Handler main = new Handler(Looper.getMainLooper());
        // The same main handler is passed for both handler arguments. Work the queue posts to
        // either one runs when the loop below idles the main looper.
        PlaybackQueueManager queue = new PlaybackQueueManager(environment, new AssetCache(environment), main, main);
        // The first names no items, so its load fails at once.
        queue.insertProvider(new CatalogPlaybackQueueItemProvider.Builder().items(1).build(), 2);
        queue.insertProvider(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1103").build(), 2);
        PlayerQueueItem first = null;
        // This makes at most 200 tries 25 ms apart, about 5 s of real time. The sleeps give other
        // threads time to load, and each idle delivers what they posted to the main looper.
        for (int i = 0; i < 200 && first == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            // Item 0 is the song from the second provider, so the failed provider left nothing
            // ahead of it in the queue.
            first = queue.getQueueItem(0);
        }
        // The queue is released before the assertions, so the release runs even when one of them
        // fails.
        queue.releaseQueue();
        assertNotNull(first);
        assertEquals("Quiet Lantern", first.getItem().getTitle());
    }

    /**
     * Starts the provider on a queue as the queue manager does; gives the provider once loaded, or its load error.
     */
    private Object load(String developerToken, PlaybackQueueItemProvider provider) throws InterruptedException {
        // The developer token is stored before the environment is created from the same context.
        AuthPreferences.getInstance(context).setDeveloperToken(developerToken);
        PlayerEnvironment environment = PlayerEnvironmentFactory.create(context);
        Handler main = new Handler(Looper.getMainLooper());
        PlaybackQueueManager queue = new PlaybackQueueManager(environment, new AssetCache(environment), main, main);
        // The callbacks can run on a thread other than the test's, so the outcome is kept in an
        // AtomicReference. Whichever of onLoaded or onLoadFailed runs sets it.
        AtomicReference<Object> result = new AtomicReference<>();
        provider.start(queue, environment, Executors.newSingleThreadExecutor(), main,
                new PlaybackQueueItemProvider.ProviderListener() {
                    @Override
                    public void onLoaded(PlaybackQueueItemProvider loaded) {
                        result.set(loaded);
                    }

                    @Override
                    public void onLoadFailed(PlaybackQueueItemProvider failed, IOException exception) {
                        result.set(exception);
                    }

                    // Refreshes and item changes are not part of the outcome, so they are ignored.
                    @Override
                    public void onRefreshed(PlaybackQueueItemProvider refreshed) {
                    }

                    @Override
                    public void onItemChanged(PlaybackQueueItemProvider changed, int index) {
                    }
                });
        // The loop stops at the first stored outcome or after 200 rounds. If neither callback ran,
        // null is returned and the caller's assertion fails.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
