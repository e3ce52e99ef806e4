package com.apple.android.music.playback.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.session.AuthPreferences;
import com.apple.android.music.renderer.session.AudioSessionManager;
import com.apple.android.sdk.authentication.TokenProvider;
import com.dalretra.sleep.stubs.MusicServicesServer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {
    private final Events events = new Events();
    private Set<Thread> threadsBefore;
    private MediaPlayerController controller;

    @Before
    public void setUp() throws IOException {
        MusicServicesServer.start();
        TokenProvider tokens = new TokenProvider() {
            @Override
            public String getDeveloperToken() {
                return MusicServicesServer.developerToken();
            }

            @Override
            public String getUserToken() {
                return "user-token";
            }
        };
        threadsBefore = Thread.getAllStackTraces().keySet();
        controller = MediaPlayerControllerFactory.createLocalController(RuntimeEnvironment.getApplication(), tokens);
        controller.addListener(events);
    }

    @After
    public void tearDown() {
        controller.release();
    }

    @Test
    public void createThenReleaseRunsTheWholeChain() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("user-token", AuthPreferences.getInstance(context).getUserToken());
        assertNotNull(AudioSessionManager.getInstance().getSession());
        assertEquals(0, controller.getPlaybackState());
        assertEquals(-1, controller.getPlaybackQueueIndex());
        assertNull(controller.getCurrentItem());

        Thread playbackThread = startedThread("MediaPlayerController:Handler");
        Thread queueThread = startedThread("PlaybackQueueManager:Handler");
        controller.release();

        playbackThread.join(5000);
        queueThread.join(5000);
        assertFalse(playbackThread.isAlive());
        assertFalse(queueThread.isAlive());
    }

    @Test
    public void gettersReportTheQueueThePlayerHolds() {
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), false);
        await(() -> events.state == 2 && controller.getCurrentItem() != null);

        assertEquals(2, controller.getPlaybackState());
        assertEquals(2, controller.getPlaybackQueueItemCount());
        assertEquals("Harbor at Dusk", controller.getCurrentItem().getItem().getTitle());
        assertEquals(0, controller.getPlaybackQueueIndex());
        assertEquals("2101", controller.getCurrentContainerStoreId());
        assertEquals(1, controller.getCurrentContainerType());
        assertEquals(0, controller.getCurrentContainerIndex());
        assertEquals(1, controller.getQueueItems().size());
        assertTrue(controller.canSkipToNextItem());
        assertFalse(controller.canSkipToPreviousItem());
        assertTrue(controller.canEditPlaybackQueue());
        assertTrue(controller.canSetRepeatMode());
        assertTrue(controller.canSetShuffleMode());
        assertTrue(controller.canAppendToPlaybackQueue());
        assertFalse(controller.isLiveStream());
    }

    @Test
    public void modesAndSkipsReachTheQueueAndComeBackToListeners() {
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), false);
        await(() -> controller.getCurrentItem() != null && controller.getPlaybackQueueItemCount() == 2);

        controller.setShuffleMode(1);
        await(() -> events.shuffleMode == 1);
        assertEquals(1, controller.getShuffleMode());

        PlayerQueueItem first = controller.getCurrentItem();
        controller.skipToNextItem();
        await(() -> events.currentItem != null && events.currentItem != first);
        assertEquals(first.getPlaybackQueueId(), events.previousItem.getPlaybackQueueId());
        assertEquals(1, controller.getPlaybackQueueIndex());

        controller.setRepeatMode(2);
        await(() -> events.repeatMode == 2);
        assertEquals(2, controller.getRepeatMode());
    }

    /** Runs the main looper and the clock until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The thread of this name that the controller started. */
    private Thread startedThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && !threadsBefore.contains(thread)) {
                return thread;
            }
        }
        throw new AssertionError("no thread " + name);
    }

    private static final class Events implements MediaPlayerController.Listener {
        volatile int state;
        volatile int repeatMode;
        volatile int shuffleMode;
        volatile PlayerQueueItem previousItem;
        volatile PlayerQueueItem currentItem;

        @Override
        public void onPlayerStateRestored(MediaPlayerController player) {
        }

        @Override
        public void onPlaybackStateChanged(MediaPlayerController player, int previousState, int state) {
            this.state = state;
        }

        @Override
        public void onPlaybackStateUpdated(MediaPlayerController player) {
        }

        @Override
        public void onBufferingStateChanged(MediaPlayerController player, boolean buffering) {
        }

        @Override
        public void onPlaybackError(MediaPlayerController player, MediaPlayerException error) {
        }

        @Override
        public void onPlaybackQueueChanged(MediaPlayerController player, List<PlayerQueueItem> items) {
        }

        @Override
        public void onPlaybackQueueItemsAdded(MediaPlayerController player, int insertionType, int containerType,
                                              int itemType) {
        }

        @Override
        public void onPlaybackShuffleModeChanged(MediaPlayerController player, int shuffleMode) {
            this.shuffleMode = shuffleMode;
        }

        @Override
        public void onPlaybackRepeatModeChanged(MediaPlayerController player, int repeatMode) {
            this.repeatMode = repeatMode;
        }

        @Override
        public void onItemEnded(MediaPlayerController player, PlayerQueueItem item, long position) {
        }

        @Override
        public void onCurrentItemChanged(MediaPlayerController player, PlayerQueueItem previous, PlayerQueueItem current) {
            previousItem = previous;
            currentItem = current;
        }

        @Override
        public void onMetadataUpdated(MediaPlayerController player, PlayerQueueItem item) {
        }
    }
}
