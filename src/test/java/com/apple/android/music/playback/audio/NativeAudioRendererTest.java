/*
 * Plays a short AAC stream through the native audio renderer on its own, outside any player. A
 * stub sample stream hands out the format, twenty key-frame samples and then an end-of-stream
 * flag. The test calls render in a loop, runs the main looper and sleeps, because the sink plays
 * out in real time. It checks that the position never goes backwards and that the renderer ends at
 * the length of twenty 1024-frame samples.
 */
package com.apple.android.music.playback.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MimeTypes;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioRendererTest {
    /** AAC LC, 44.1 kHz, stereo: each sample holds 1024 frames. */
    private static final Format AAC = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC)
            .setSampleRate(44100).setChannelCount(2)
            .setInitializationData(Collections.singletonList(new byte[] {0x12, 0x10})).build();
    /**
     * One sample's length in microseconds, by integer division: 1024 * 1,000,000 / 44100 = 23219
     * (the .95 is dropped), so sample n is stamped n * 23219.
     */
    private static final long SAMPLE_US = 1024 * 1_000_000L / 44100;

    /** Hands out the format, then the given number of samples, then the end of stream. */
    private static final class Samples implements SampleStream {
        private final int count;
        /**
         * Stays at -1 until the format has been handed out; after that it is the index of the next
         * sample and the count of samples read so far.
         */
        private int read = -1;

        Samples(int count) {
            this.count = count;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void maybeThrowError() {
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            // The first read, and any read that demands the format, returns the format and resets
            // the count to zero, so a format request mid-stream replays the samples from the
            // start.
            if (read < 0 || (readFlags & FLAG_REQUIRE_FORMAT) != 0) {
                formatHolder.format = AAC;
                read = 0;
                return C.RESULT_FORMAT_READ;
            }
            // Once count samples are out, every later read returns only the end-of-stream flag,
            // with no data.
            if (read == count) {
                buffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
                return C.RESULT_BUFFER_READ;
            }
            // Makes room first, because putting sixteen bytes into a smaller buffer would overflow
            // it.
            buffer.ensureSpaceForWrite(16);
            buffer.data.put(new byte[16]);
            // Timestamps rise by SAMPLE_US from zero: the third sample (read == 2) gets 2 * 23219
            // = 46438 us.
            buffer.timeUs = read++ * SAMPLE_US;
            buffer.addFlag(C.BUFFER_FLAG_KEY_FRAME);
            return C.RESULT_BUFFER_READ;
        }

        @Override
        public int skipData(long positionUs) {
            return 0;
        }
    }

    @Test
    public void decodesAndRendersSamplesToTheirEnd() throws Exception {
        // Events are posted to a handler on the main looper, which under Robolectric runs only
        // when the loop below idles it.
        NativeAudioRenderer renderer = new NativeAudioRenderer(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES, 0,
                new Handler(Looper.getMainLooper()), null);
        renderer.init(0, PlayerId.UNSET);
        // Enabled with the one AAC format and a 20-sample stream; setCurrentStreamFinal lets the
        // stream's end-of-stream flag end playback, which isEnded relies on.
        renderer.enable(RendererConfiguration.DEFAULT, new Format[] {AAC}, new Samples(20), 0, false, true, 0, 0);
        renderer.setCurrentStreamFinal();
        renderer.start();
        long positionUs = 0;
        // The audio sink plays out in real time.
        for (int i = 0; i < 500 && !renderer.isEnded(); i++) {
            // The 20 samples last about 0.46 s, well inside 500 rounds of about 10 ms; each round
            // feeds the renderer, runs the looper's due work, then sleeps so the sink's output can
            // advance.
            renderer.render(positionUs, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            // The position must not fall between rounds, and each new position is passed back as
            // the next render call's position.
            assertTrue(renderer.getPositionUs() >= positionUs);
            positionUs = renderer.getPositionUs();
        }

        assertTrue(renderer.isEnded());
        // The expected end is 20 * 1024 * 1,000,000 / 44100 = 464399 us, from a single division,
        // not 20 * 23219 = 464380; the 100 us tolerance covers both.
        assertEquals(20 * 1024 * 1_000_000L / 44100, renderer.getPositionUs(), 100);
    }
}
