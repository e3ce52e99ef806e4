/*
 * Checks SampleDecryptor through the AudioSink interface. handleBuffer returns 0 and leaves both
 * the 5-byte sample and the buffer's position as they were. After flush, the same buffer gives -1.
 */
package com.apple.android.music.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.apple.android.music.playback.sink.AudioSink;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleDecryptorTest {
    @Test
    public void handleBufferLeavesTheSampleUnchangedUntilFlushed() {
        byte[] sample = {7, 1, 2, 9, 4};
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        buffer.put(sample);
        AudioSink decryptor = new SampleDecryptor(3, new byte[16], new byte[16], 2);

        assertEquals(0, decryptor.handleBuffer(buffer));
        // put had already moved the position to 5, so this shows handleBuffer did not move it.
        assertEquals(sample.length, buffer.position());
        byte[] out = new byte[sample.length];
        buffer.duplicate().rewind().get(out);
        assertArrayEquals(sample, out);

        decryptor.flush();
        assertEquals(-1, decryptor.handleBuffer(buffer));
    }
}
