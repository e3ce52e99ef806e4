/*
 * Exercises a locally built MediaPlayerController from start to finish against the
 * MusicServicesServer stub. It covers the worker threads the controller starts and ends, the
 * getters after prepare, transport, skips, shuffle and repeat, and queue edits. setUp takes a
 * snapshot of the running threads, then creates the controller and attaches an Events listener.
 * That listener keeps the latest state, queue, modes and current item, plus ordered lists of ended
 * titles and states. Each test acts on the controller and then polls with await, which idles the
 * main looper and sleeps in 10 ms steps so that posted callbacks and the controller's threads both
 * move forward.
 */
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
import com.apple.android.music.renderer.session.ProcessAudioSession;
import com.apple.android.sdk.authentication.TokenProvider;
import com.dalretra.sleep.stubs.MusicServicesServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {
    /**
     * One listener per test; the controller's threads write to it while the test thread reads it,
     * hence its thread-safe lists and volatile fields.
     */
    private final Events events = new Events();
    /**
     * Taken before the controller is created, so startedThread can tell the controller's threads
     * apart from older threads with the same name.
     */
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
    public void tearDown() throws ReflectiveOperationException {
        controller.release();
        ProcessAudioSession.forget();
    }

    @Test
    public void createThenReleaseRunsTheWholeChain() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Creating the controller is enough for the provider's user token to be readable from
        // AuthPreferences and for an audio session to exist.
        assertEquals("user-token", AuthPreferences.getInstance(context).getUserToken());
        assertNotNull(AudioSessionManager.getInstance().getSession());
        // Before any prepare: state 0, queue index -1 and no current item.
        assertEquals(0, controller.getPlaybackState());
        assertEquals(-1, controller.getPlaybackQueueIndex());
        assertNull(controller.getCurrentItem());

        // Both named threads must be new since setUp, and release must end each of them within the
        // 5 s join.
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
        // Prepared without playing, so the wait is for state 2 and a loaded current item.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), false);
        await(() -> events.state == 2 && controller.getCurrentItem() != null);

        assertEquals(2, controller.getPlaybackState());
        // The container holds two songs, but getQueueItems lists only the one after the current
        // item, so its size is 1; at index 0 there is no previous item to skip to.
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
    public void preparedSongsPlayFromTheStartIndex() {
        // startItemIndex 1 selects 1101, the second id; only the song after it, Drifting Reeds, is
        // listed in the upcoming queue.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1103", "1101", "1102")
                .startItemIndex(1).build(), true);
        await(() -> events.state == 1 && events.queue != null && playing("Harbor at Dusk"));

        assertEquals("Harbor at Dusk", events.currentItem.getItem().getTitle());
        assertEquals(1, controller.getPlaybackQueueIndex());
        assertEquals(List.of("Drifting Reeds"), titles(events.queue));
        // Starting at index 1 means 1103 is never played, so nothing has ended.
        assertEquals(List.of(), events.ended);
    }

    @Test
    public void transportPausesSeeksResumesAndStops() {
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1102").build(), true);
        await(() -> playing("Drifting Reeds"));
        assertFalse(controller.isBuffering());
        // Song 1102 lasts about 4040 ms, within 60.
        assertEquals(4040, controller.getDuration(), 60);

        controller.pause();
        await(() -> events.state == 2);
        long paused = controller.getCurrentPosition();
        // While paused, the position holds still across 300 ms of idling.
        idle(300);
        assertEquals(paused, controller.getCurrentPosition());

        controller.seekToPosition(2500);
        // After the seek, the test waits until the buffered position is past 2500 before it calls
        // play.
        await(() -> controller.getCurrentPosition() == 2500 && controller.getBufferedPosition() > 2500);
        controller.play();
        // A position above 2600 shows that playback resumed from the seek point and moved on.
        await(() -> events.state == 1 && controller.getCurrentPosition() > 2600);

        controller.stop();
        // stop leads to state 0.
        await(() -> events.state == 0);
    }

    @Test
    public void skipsMoveThroughTheQueueAndItsEndStopsPlayback() {
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1103", "1101", "1102").build(), true);
        await(() -> playing("Quiet Lantern"));
        // The first song's queue id, kept so skipToQueueItemWithId can return to it later.
        long lantern = controller.getCurrentItem().getPlaybackQueueId();

        // Quiet Lantern plays to its end on its own, which adds the first entry to ended.
        await(() -> playing("Harbor at Dusk") && events.ended.equals(List.of("Quiet Lantern")));
        controller.skipToPreviousItem();
        await(() -> playing("Quiet Lantern"));
        controller.skipToNextItem();
        await(() -> playing("Harbor at Dusk"));
        controller.skipToQueueItemWithId(lantern);
        await(() -> playing("Quiet Lantern") && controller.getPlaybackQueueIndex() == 0);

        // A skip while paused readies the next song, though the one after it isn't loaded.
        controller.pause();
        await(() -> events.state == 2);
        controller.skipToNextItem();
        await(() -> controller.getPlaybackQueueIndex() == 1 && !controller.isBuffering());
        controller.play();
        // Each skip ends the song it leaves, including the skip made while paused, so after the
        // first natural end the ended list alternates between the two songs until it holds five
        // entries.
        await(() -> playing("Harbor at Dusk") && events.ended.size() == 5);
        assertEquals(List.of("Quiet Lantern", "Harbor at Dusk", "Quiet Lantern", "Harbor at Dusk", "Quiet Lantern"),
                events.ended);
        // The seek sends Harbor at Dusk toward its end, so the player moves on to the last song.
        controller.seekToPosition(2800);
        await(() -> playing("Drifting Reeds"));
        // Song 1102 lasts about 4040 ms, so a seek to 3800 lets it reach the end of the queue.
        controller.seekToPosition(3800);
        // At the queue's end the player goes back to its first song, paused: the last song ends once,
        // and nothing plays in between.
        await(() -> events.state == 2 && controller.getPlaybackQueueIndex() == 0);
        assertEquals(List.of("Harbor at Dusk", "Drifting Reeds"), events.ended.subList(5, events.ended.size()));
        // The last three states are 1, then 0, which is the state stop() produces in the transport
        // test, then 2.
        assertEquals(List.of(1, 0, 2), events.states.subList(events.states.size() - 3, events.states.size()));
    }

    @Test
    public void shuffleKeepsTheCurrentSongAndRepeatOneReplaysIt() {
        // The session playlist, started at index 1, which holds Harbor at Dusk.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder()
                .containers(2, MusicServicesServer.SESSION_PLAYLIST_ID).startItemIndex(1).build(), true);
        await(() -> playing("Harbor at Dusk"));
        assertTrue(controller.canSetShuffleMode());
        assertTrue(controller.canSetRepeatMode());

        controller.setShuffleMode(1);
        controller.setRepeatMode(1);
        // Shuffling moves the current song to index 0 and keeps it playing.
        await(() -> events.shuffleMode == 1 && events.repeatMode == 1 && controller.getPlaybackQueueIndex() == 0);
        // The other two songs stay in the queue, in any order.
        assertEquals(Set.of("Quiet Lantern", "Drifting Reeds"), Set.copyOf(titles(controller.getQueueItems())));
        // A seek drops the period loaded for the repeat, not the song's own source.
        idle(300);
        controller.seekToPosition(2500);
        // With repeat set to 1, Harbor at Dusk ends once after the seek and plays again; it is the
        // only ended song so far.
        await(() -> events.ended.size() == 1 && playing("Harbor at Dusk"));
        assertEquals("Harbor at Dusk", events.ended.get(0));

        controller.setShuffleMode(0);
        // Turning shuffle off puts the song back at index 1, which leaves only Drifting Reeds
        // after it.
        await(() -> events.shuffleMode == 0 && controller.getPlaybackQueueIndex() == 1);
        assertEquals(List.of("Drifting Reeds"), titles(controller.getQueueItems()));
    }

    @Test
    public void aNewQueuePreparedAtThePlayingIndexBringsItsOwnItem() {
        // Index 2 of 1102, 1103, 1101 is 1101, Harbor at Dusk.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1102", "1103", "1101")
                .startItemIndex(2).build(), true);
        await(() -> playing("Harbor at Dusk"));
        // The playlist is prepared at the same index 2 and not played; it must bring its own song
        // at that index, Drifting Reeds, and not keep the one already playing.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder()
                .containers(2, MusicServicesServer.SESSION_PLAYLIST_ID).startItemIndex(2).build(), false);
        await(() -> events.state == 2 && events.currentItem != null
                && events.currentItem.getItem().getTitle().equals("Drifting Reeds"));
        assertEquals("Drifting Reeds", controller.getCurrentItem().getItem().getTitle());
        assertEquals(2, controller.getPlaybackQueueIndex());
    }

    @Test
    public void queueEditsKeepThePlayingSongAndItsIndex() {
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1101").build(), true);
        await(() -> playing("Harbor at Dusk"));
        long harbor = controller.getCurrentItem().getPlaybackQueueId();
        // After two adds with the arguments 2 and 3, the queue reads 1103 then 1102, so the later
        // add goes ahead of the earlier one.
        controller.addQueueItems(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1102").build(), 2);
        controller.addQueueItems(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1103").build(), 3);
        await(() -> titles(controller.getQueueItems()).equals(List.of("Quiet Lantern", "Drifting Reeds")));
        long lantern = controller.getQueueItems().get(0).getPlaybackQueueId();
        // Moving Drifting Reeds relative to Quiet Lantern with argument 2 puts it first.
        controller.moveQueueItemWithId(controller.getQueueItems().get(1).getPlaybackQueueId(), lantern, 2);
        await(() -> titles(controller.getQueueItems()).equals(List.of("Drifting Reeds", "Quiet Lantern")));
        controller.skipToNextItem();
        await(() -> playing("Drifting Reeds"));

        // Soft Static goes before the playing song, Quiet Lantern moves before Harbor at Dusk, which goes.
        controller.addQueueItems(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1104").build(), 4);
        // After the skip the queue is Harbor at Dusk, Drifting Reeds, Quiet Lantern; the new song
        // lands before the playing one, so its index goes from 1 to 2 of four.
        await(() -> controller.getPlaybackQueueItemCount() == 4 && controller.getPlaybackQueueIndex() == 2);
        controller.moveQueueItemWithId(lantern, harbor, 2);
        // Once Quiet Lantern moves before Harbor at Dusk, nothing is left after the playing song,
        // which is now at index 3.
        await(() -> controller.getQueueItems().isEmpty() && controller.getPlaybackQueueIndex() == 3);
        controller.removeQueueItemWithId(harbor);
        // Removing Harbor at Dusk, which sits ahead of the playing song, drops its index to 2 of 3
        // without interrupting it.
        await(() -> controller.getPlaybackQueueItemCount() == 3 && controller.getPlaybackQueueIndex() == 2);
        assertTrue(playing("Drifting Reeds"));
        // The duration is still that of 1102, so the player kept the same source through the
        // edits.
        assertEquals(4040, controller.getDuration(), 60);
    }

    @Test
    public void aSongMovedAfterAnEarlierOneLandsRightAfterIt() {
        // Prepared without playing; 1101 is current at index 0 and the other three ids follow it.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1101", "1102", "1103", "1104")
                .build(), false);
        await(() -> titles(controller.getQueueItems()).equals(List.of("Drifting Reeds", "Quiet Lantern", "Soft Static")));
        List<PlayerQueueItem> items = controller.getQueueItems();
        // Moves Soft Static (entry 2 of the upcoming list) with argument 1 relative to Drifting
        // Reeds (entry 0); it lands right after that song, ahead of Quiet Lantern.
        controller.moveQueueItemWithId(items.get(2).getPlaybackQueueId(), items.get(0).getPlaybackQueueId(), 1);
        await(() -> titles(controller.getQueueItems()).equals(List.of("Drifting Reeds", "Soft Static", "Quiet Lantern")));
        assertEquals(0, controller.getPlaybackQueueIndex());
    }

    /** Runs the main looper and the clock until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms; the condition is checked once more after the loop, so a
        // timeout fails the assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper and the clock for this long, giving the player's threads the time too. */
    private static void idle(long millis) {
        // Runs in 10 ms steps, rounding up, so 25 ms runs three steps (t = 0, 10, 20).
        for (long t = 0; t < millis; t += 10) {
            // idleFor moves Robolectric's clock forward and runs the main looper's due tasks,
            // while the real sleep gives the controller's background threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A song counts as playing only in state 1, as the current title, and past 100 ms, so a song
     * that has just started does not count yet.
     */
    private boolean playing(String title) {
        PlayerQueueItem item = controller.getCurrentItem();
        return controller.getPlaybackState() == 1 && item != null && item.getItem().getTitle().equals(title)
                && controller.getCurrentPosition() > 100;
    }

    private static List<String> titles(List<PlayerQueueItem> items) {
        List<String> titles = new ArrayList<>();
        for (PlayerQueueItem item : items) titles.add(item.getItem().getTitle());
        return titles;
    }

    /** The thread of this name that the controller started. */
    private Thread startedThread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Skips threads with the same name that were already running before setUp.
            if (thread.getName().equals(name) && !threadsBefore.contains(thread)) {
                return thread;
            }
        }
        throw new AssertionError("no thread " + name);
    }

    /**
     * Listener methods run on the controller's threads; the lists keep every end and state in
     * order, while the volatile fields keep only the latest value.
     */
    private static final class Events implements MediaPlayerController.Listener {
        final List<String> ended = new CopyOnWriteArrayList<>();
        final List<Integer> states = new CopyOnWriteArrayList<>();
        volatile List<PlayerQueueItem> queue;
        volatile int state;
        volatile int repeatMode;
        volatile int shuffleMode;
        volatile PlayerQueueItem currentItem;

        @Override
        public void onPlayerStateRestored(MediaPlayerController player) {
        }

        @Override
        public void onPlaybackStateChanged(MediaPlayerController player, int previousState, int state) {
            // Each change is kept both as the latest state and in order, for the check on the
            // sequence at the queue's end.
            this.state = state;
            states.add(state);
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
            queue = items;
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
            // Records only the title, so a song that ends twice appears twice.
            ended.add(item.getItem().getTitle());
        }

        @Override
        public void onCurrentItemChanged(MediaPlayerController player, PlayerQueueItem previous, PlayerQueueItem current) {
            currentItem = current;
        }

        @Override
        public void onMetadataUpdated(MediaPlayerController player, PlayerQueueItem item) {
        }
    }
}
