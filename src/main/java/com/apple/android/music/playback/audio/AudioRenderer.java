/*
 * Declares a renderer contract for compressed audio. It covers configuration changes and codec
 * data, cipher keys, buffer queuing and frame writing, and start, pause, stop, flush, release and
 * reset control. It also gives access to output buffers and queries for output format, frames per
 * packet, channel count and sample rate. Events go to the RenderCallback set through
 * setRenderCallback.
 */
package com.apple.android.music.playback.audio;

import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

public interface AudioRenderer {
    /**
     * Queues a change to the given codec data and returns an int count.
     */
    public int enqueueConfigChange(int format, ByteBuffer codecData);
    public boolean queueBuffers(ByteBuffer... buffers);
    public SVError initBuffer(ByteBuffer codecData);
    public void setCipherKeys(int isProtected, byte[] key, byte[] iv);
    public boolean isActive();
    public boolean requiresOutputBuffers();
    public SVError start();
    public SVError pause();
    public SVError stop();
    public SVError flush();
    public SVError release();
    public int getState();
    public void setRenderCallback(RenderCallback callback);
    void releaseOutputBuffer(int index);
    public int writeFrames(int input_buffer_index, long timestampUs, long frameno, ByteBuffer pcm, boolean is_last);
    public SVBuffer getOutputBuffer();
    public int getOutputFormat();
    public int getFramesPerPacket();
    public int getChannelCount();
    public int getSampleRate();
    public void reset();
}
