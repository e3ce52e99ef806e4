package com.apple.android.music.playback.audio;

import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

public interface AudioRenderer {
    /**
     * Writes PCM data for the given input buffer slot and returns an int count.
     */
    public int writeBuffer(int input_buffer_index, ByteBuffer pcm);
    public boolean queueBuffers(ByteBuffer... buffers);
    public SVError initBuffer(ByteBuffer codecData);
    /**
     * isProtected selects the cipher mode; key and iv are passed as given.
     */
    public void setCipherKeys(int isProtected, byte[] key, byte[] iv);
    public boolean isActive();
    public boolean hasEnded();
    public SVError start();
    public SVError pause();
    public SVError stop();
    public SVError flush();
    public SVError release();
    public int getState();
    public void setRenderCallback(RenderCallback callback);
    void setOutputIndex(int index);
    /**
     * is_last marks the final frames of the stream.
     */
    public int writeFrames(int input_buffer_index, long timestampUs, long frameno, ByteBuffer pcm, boolean is_last);
    public SVBuffer getOutputBuffer();
    public int getBufferSize();
    public int getLatency();
    public int getChannelCount();
    public int getSampleRate();
    public void reset();
}
