/*
 * Drives a locally built MediaPlayerController against the MusicServicesServer stub and checks
 * what it reports through its Listener, the play-activity service and the native audio layer.
 * create() builds each controller and attaches a dynamic proxy as its listener, which records
 * every callback into one shared list. calls() filters that list by method name, and await polls a
 * condition while advancing the main looper and sleeping, so that both posted callbacks and the
 * controller's own threads make progress. Some tests write preferences or files before they call
 * create(), and tearDown releases whichever controller is current.
 */
package com.apple.android.music.playback.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.apple.android.music.playback.equalizer.EqualizerBand;
import com.apple.android.music.playback.model.AssetNotFoundException;
import com.apple.android.music.playback.model.EmptyQueueException;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.session.AuthPreferences;
import com.apple.android.music.renderer.javanative.SVFuseEqualizerJNI;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;
import com.apple.android.music.renderer.session.AudioSessionManager;
import com.apple.android.music.renderer.session.ProcessAudioSession;
import com.apple.android.sdk.authentication.TokenProvider;
import com.dalretra.sleep.stubs.MusicServicesServer;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowAudioTrack;

/** Errors, restoring, play activity, the equalizer and audio focus, from the controller and its Listener. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each Listener call the controller made: the method's name, then its arguments. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Assigned inside each test rather than in setUp, so a test can store settings before the
     * controller reads them at creation.
     */
    private MediaPlayerController controller;

    @Before
    public void setUp() throws IOException {
        // The play-activity test calls start() again and reads the received events from what it
        // returns.
        MusicServicesServer.start();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // The controller is released first; forget is then a static call on process-wide state, so
        // the next test does not start with this test's audio session.
        controller.release();
        ProcessAudioSession.forget();
    }

    @Test
    public void errorsReachTheListenerAsTheirKindAndTheQueueMovesOn() {
        controller = create();
        // A queue of only the unknown id 9999 gives the first error, whose cause is asserted below
        // to be an EmptyQueueException.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "9999").build(), true);
        awaitErrors(1);
        // The short first song plays to its end though the protected song after it can't load.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2102").build(), true);
        awaitErrors(2);
        // Index 0 holds the method name in place of the controller, so ended[1] is the item and
        // ended[2] its end position in ms, about 2090 here, within 100.
        Object[] ended = calls("onItemEnded").get(0);
        assertEquals("Quiet Lantern", ((PlayerQueueItem) ended[1]).getItem().getTitle());
        assertEquals(2090, (long) ended[2], 100);
        // Prepared without playing; waiting for both items makes sure the queue is loaded before
        // play is called.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), false);
        await(() -> controller.getPlaybackQueueItemCount() == 2);
        // With the user token cleared, play yields the third and fourth errors, which name items
        // 1101 and 1102; the third has an AssetNotFoundException as its cause.
        AuthPreferences.getInstance(context).setUserToken("");
        controller.play();
        List<MediaPlayerException> errors = awaitErrors(4);

        assertEquals(3, errors.get(0).getType());
        assertTrue(errors.get(0).getCause() instanceof EmptyQueueException);
        assertEquals(1, errors.get(1).getType());
        assertEquals("No key for skd://1104", errors.get(1).getCause().getMessage());
        assertEquals(1, errors.get(2).getType());
        assertTrue(errors.get(2).getCause() instanceof AssetNotFoundException);
        assertTrue(errors.get(2).getMessage().endsWith("item 1101"));
        assertTrue(errors.get(3).getMessage().endsWith("item 1102"));
        // After both failures the queue has moved on to index 1.
        assertEquals(1, controller.getPlaybackQueueIndex());
    }

    @Test
    public void afterARefusedLicenceTheNextSongPlays() {
        controller = create();
        // The first song is refused, so the controller goes on to 1102; the wait requires state 1
        // (playing) and more than 500 ms played.
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1104", "1102").build(), true);
        assertEquals("No key for skd://1104", awaitErrors(1).get(0).getCause().getMessage());
        await(() -> controller.getCurrentItem().getItem().getTitle().equals("Drifting Reeds")
                && controller.getPlaybackState() == 1 && controller.getCurrentPosition() > 500);
        // Reaching the next song after a refusal must not be reported as that song ending.
        assertTrue(calls("onItemEnded").stream()
                .noneMatch(call -> ((PlayerQueueItem) call[1]).getItem().getTitle().equals("Drifting Reeds")));
    }

    @Test
    public void aNewControllerRestoresTheSavedQueueIndexAndPosition() {
        controller = create();
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), true);
        // Container 2101 has two songs; the test waits until the first is playing before it skips.
        await(() -> controller.getPlaybackState() == 1);
        controller.skipToNextItem();
        await(() -> controller.getPlaybackQueueIndex() == 1);
        controller.pause();
        // The seek is made while paused, and the wait is for state 2 at exactly 1200, so that this
        // position is the one saved on release.
        controller.seekToPosition(1200);
        await(() -> controller.getPlaybackState() == 2 && controller.getCurrentPosition() == 1200);
        controller.release();
        // The position is saved as the player is released, on its own thread.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("MediaPlayerController:Handler")));
        // Drops the first controller's calls so the waits below see only the new controller's
        // callbacks.
        calls.clear();

        // The new controller is given no prepare call, so everything asserted below comes from
        // restored state.
        controller = create();
        await(() -> !calls("onPlayerStateRestored").isEmpty() && !calls("onCurrentItemChanged").isEmpty());
        assertEquals(2, controller.getPlaybackQueueItemCount());
        assertEquals(1, controller.getPlaybackQueueIndex());
        assertEquals("Drifting Reeds", controller.getCurrentItem().getItem().getTitle());
        assertEquals(1200, controller.getCurrentPosition());
        // The container comes back with the queue, though its items come from the cache.
        assertEquals("2101", controller.getCurrentContainerStoreId());
        assertEquals(1, controller.getCurrentContainerType());
    }

    @Test
    public void playSkipAndEndEventsReachThePlayActivityService() throws IOException {
        // Calls start() again to reach the stub's list of received play events; reading from index
        // before ignores any entries already in it.
        List<JsonObject> received = MusicServicesServer.start().playEvents();
        int before = received.size();
        controller = create();
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().containers(1, "2101").build(), true);
        // Waits until the second song has played past 500 ms, so the first one has ended on its
        // own.
        await(() -> controller.getPlaybackQueueIndex() == 1 && controller.getCurrentPosition() > 500);
        controller.skipToPreviousItem();
        // Five events are expected, alternating types 1 and 0 with ids 1101, 1101, 1102, 1102,
        // 1101: a pair for each song played, then one for the song skipped back to.
        await(() -> received.size() >= before + 5);

        List<JsonObject> events = received.subList(before, before + 5);
        assertEquals(List.of(1, 0, 1, 0, 1), events.stream().map(e -> e.get("event-type").getAsInt()).toList());
        assertEquals(List.of(1101L, 1101L, 1102L, 1102L, 1101L),
                events.stream().map(e -> e.getAsJsonObject("ids").get("subscription-adam-id").getAsLong()).toList());
        JsonObject ended = events.get(1);
        // The end at index 1 reports an end position equal to the media duration within 50 ms; the
        // skip at index 3 reports more than 500 ms, matching the earlier wait.
        assertEquals(7, ended.get("end-reason-type").getAsInt());
        assertEquals(ended.get("media-duration-in-milliseconds").getAsLong(),
                ended.get("end-position-in-milliseconds").getAsLong(), 50);
        JsonObject skipped = events.get(3);
        assertEquals(14, skipped.get("end-reason-type").getAsInt());
        assertTrue(skipped.get("end-position-in-milliseconds").getAsLong() > 500);
        // Only the last event's container ids are checked: it must carry album 2101.
        assertEquals(2101, events.get(4).getAsJsonObject("container-ids").get("album-adam-id").getAsLong());
    }

    @Test
    public void storedEqualizerSettingsReachTheNativeEqualizer() throws IOException, ReflectiveOperationException {
        // Written with commit before the controller exists, so the values are already stored when
        // it reads them; preset -1 and bass boost 250 are checked below.
        context.getSharedPreferences("com.apple.android.music.playback_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("key_renderv2_enabled", false).putBoolean("key_eq_enabled", true)
                .putInt("key_eq_current_preset_idx", -1).putInt("key_eq_bass_boost", 250).commit();
        // eq_config holds two ints, then two Band objects written with Java serialization.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), "eq_config")))) {
            out.writeInt(1);
            out.writeInt(2);
            out.writeObject(new Band(1, -300));
            out.writeObject(new Band(4, 600));
        }
        // Drops any process audio session left from earlier before the controller is created.
        ProcessAudioSession.forget();
        controller = create();

        SVFuseEqualizerJNI.SVFuseEqualizer equalizer = SVOpenSLESEngine.SVOpenSLESEngineNative.create().get()
                .outputMix().get().equalizer().get();
        assertTrue(equalizer.audioEffectsEnabled());
        assertEquals(-1, equalizer.getCurrentPreset());
        // The band levels match the gains written to eq_config for bands 1 and 4.
        assertEquals(-300, equalizer.getFrequencyBandByIdx(1).get().level());
        assertEquals(600, equalizer.getFrequencyBandByIdx(4).get().level());
        assertEquals(250, equalizer.getBassBoostStrength());
    }

    @Test
    public void theNativeRendererPlaysOnTheSessionOpenedForAudioEffects() {
        List<Integer> sessions = new CopyOnWriteArrayList<>();
        // ShadowAudioTrack reports audio data written to an AudioTrack, so sessions collects the
        // session id of each track that receives audio.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sessions.add(track.getAudioSessionId()));
        controller = create();
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1101").build(), true);
        await(() -> controller.getCurrentPosition() > 100 && !sessions.isEmpty());
        // Every track must use the one session the AudioSessionManager holds; Set.copyOf folds the
        // repeated ids together.
        assertEquals(Set.of(AudioSessionManager.getInstance().getSession().getSessionId()), Set.copyOf(sessions));
    }

    @Test
    public void becomingNoisyAndLosingAudioFocusPausePlayback() {
        controller = create();
        controller.prepare(new CatalogPlaybackQueueItemProvider.Builder().items(1, "1101").build(), true);
        await(() -> controller.getPlaybackState() == 1);
        // Robolectric delivers the broadcast to any receiver the controller registered, and the
        // first change from playing to paused must follow.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(() -> pauses() == 1);
        controller.play();
        await(() -> controller.getPlaybackState() == 1);
        // Takes the listener from the last audio focus request Robolectric recorded and reports a
        // permanent focus loss to it directly.
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(() -> pauses() == 2);
        // After the second pause the state is still 2.
        assertEquals(2, controller.getPlaybackState());
    }

    /** How often the Listener was told that playback went from playing to paused. */
    private long pauses() {
        // call[1] and call[2] are the previous and new states, because index 0 holds the method
        // name in place of the controller.
        return calls("onPlaybackStateChanged").stream().filter(call -> call[1].equals(1) && call[2].equals(2)).count();
    }

    /**
     * Each call builds a new controller that takes its developer token from the stub and a fixed
     * user token, then attaches the recording proxy.
     */
    private MediaPlayerController create() {
        MediaPlayerController player = MediaPlayerControllerFactory.createLocalController(context, new TokenProvider() {
            @Override
            public String getDeveloperToken() {
                return MusicServicesServer.developerToken();
            }

            @Override
            public String getUserToken() {
                return "user-token";
            }
        });
        player.addListener((MediaPlayerController.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MediaPlayerController.Listener.class}, (proxy, method, args) -> {
                    // The arguments are cloned and slot 0, which held the controller, is replaced
                    // by the method name; returning null suits the Listener's void methods.
                    Object[] call = args.clone();
                    call[0] = method.getName();
                    calls.add(call);
                    return null;
                }));
        return player;
    }

    /**
     * Returns one method's calls in the order they were made; the CopyOnWriteArrayList lets this
     * loop run while listener threads keep adding.
     */
    private List<Object[]> calls(String method) {
        List<Object[]> made = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(method)) {
                made.add(call);
            }
        }
        return made;
    }

    private List<MediaPlayerException> awaitErrors(int count) {
        // Waits for at least count errors, then returns every error recorded so far, which can be
        // more than count.
        await(() -> calls("onPlaybackError").size() >= count);
        List<MediaPlayerException> errors = new ArrayList<>();
        for (Object[] call : calls("onPlaybackError")) {
            errors.add((MediaPlayerException) call[1]);
        }
        return errors;
    }

    /** Moves the clock on in 10 ms steps, running the main looper, until the condition holds (at most 20 s). */
    private static void await(BooleanSupplier condition) {
        // Bounded by wall-clock time rather than by rounds, so both the idle and the sleep count
        // toward the 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds returns
            // at once.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A band as the app keeps it in eq_config. */
    private static final class Band implements EqualizerBand {
        /**
         * Band objects go to eq_config through writeObject, which requires Serializable, and Band
         * can get that only through EqualizerBand.
         */
        private final int frequency;
        private final int gain;

        Band(int frequency, int gain) {
            this.frequency = frequency;
            this.gain = gain;
        }

        @Override
        public int getFrequency() {
            return frequency;
        }

        @Override
        public int getGain() {
            return gain;
        }
    }
}
