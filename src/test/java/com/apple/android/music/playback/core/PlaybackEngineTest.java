/*
 * Drives a playback engine against the stub music services under Robolectric. setUp starts the
 * stub server, stores a developer token and a user token, and builds the engine with a handler on
 * the main looper. Each test prepares a catalog queue and then polls the engine through await,
 * which moves the main looper's clock forward in small steps. tearDown releases the engine and
 * clears the process-wide audio session, so the next test starts without it.
 */
package com.apple.android.music.playback.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.session.AuthPreferences;
import com.apple.android.music.renderer.session.ProcessAudioSession;
import com.dalretra.sleep.stubs.MusicServicesServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {
    private PlaybackPlayer engine;

    @Before
    public void setUp() throws IOException {
        MusicServicesServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AuthPreferences.getInstance(context).setDeveloperToken(MusicServicesServer.developerToken());
        AuthPreferences.getInstance(context).setUserToken("user-token");
        // Both tokens are stored before the engine is made. The handler posts to the main looper,
        // which await advances.
        engine = PlayerFactory.create(PlayerEnvironmentFactory.create(context), new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        engine.release();
        ProcessAudioSession.forget();
    }

    @Test
    public void movesFromIdleToReadyAndPlays() {
        // Before prepare, the engine reports state 0.
        assertEquals(0, engine.getPlaybackState());

        engine.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1103").build(), 1, true);
        // No separate play call is made. A position past 500 ms shows that playback started after
        // prepare alone.
        await(() -> engine.getCurrentPosition() > 500);

        assertEquals(1, engine.getPlaybackState());
        assertFalse(engine.isBuffering());
        assertEquals("Quiet Lantern", engine.getCurrentItem().getItem().getTitle());
        // The duration is checked to within 50, so any value from 2040 to 2140 passes.
        assertEquals(2090, engine.getDuration(), 50);
    }

    @Test
    public void aTwoItemQueueAdvancesWhenTheFirstItemEnds() {
        engine.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), 1, true);
        await(() -> engine.getCurrentPosition() > 0);
        assertEquals(0, engine.getPlaybackQueueIndex());
        assertEquals(2, engine.getPlaybackQueueItemCount());

        // No skip is called here. The index reaching 1, with the position past 500, shows the
        // queue moved on when the first item ended and the second began to play.
        await(() -> engine.getPlaybackQueueIndex() == 1 && engine.getCurrentPosition() > 500);
        assertEquals("Drifting Reeds", engine.getCurrentItem().getItem().getTitle());
        assertEquals(1, engine.getPlaybackState());
    }

    /** Runs the main looper and the clock until the condition holds, for at most twenty seconds. */
    private static void await(BooleanSupplier condition) {
        // This runs up to 2000 steps of 10 ms of looper time, 20 s in all. The 5 ms of real sleep
        // in each step lets work on other threads catch up between steps.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a condition still false after the
        // last step fails the test with an assertion.
        assertTrue(condition.getAsBoolean());
    }
}
