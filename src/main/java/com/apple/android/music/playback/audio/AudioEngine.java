/*
 * Declares what a native-backed audio renderer offers: play, pause, release and seek, codec setup,
 * timed buffer and frame input, cipher keys and volume. Results come back as SVError or int codes,
 * and events go to the RenderCallback that is set.
 */
package com.apple.android.music.playback.audio;

import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

/*
 * Audio renderer
 */

public interface AudioEngine {
    public SVError play();
    public SVError pause();
    public SVError release();
    public boolean hasPendingData();
    public int getState();
    public int writeBufferWithTime(ByteBuffer pcm, int channelCount, int index, long start_time);
    public void setRenderCallback(RenderCallback callback);
    public void setVolume(float volume);
    public void setCipherKeys(int isProtected, byte[] key, byte[] iv);
    public SVError initBuffer(ByteBuffer codecData, int sr, int ch);
    public int writeFrames(int input_buffer_index, long timestampUs, long frameno, ByteBuffer pcm, boolean is_last);
    public SVError seek(long timeUs);
}
