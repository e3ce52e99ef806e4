package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * An output buffer the decoder fills: id is the index given at registration, ts the presentation
 * time in microseconds and occupancy the number of bytes written.
 */
@Name("SVBuffer")
@Platform(include={"SVBuffer.h"},
        link={"androidappmusic"})
public class SVBuffer extends Pointer
{
    public SVBuffer(int id, ByteBuffer data) {
        allocate(id, data);
    }

    private native void allocate(@Cast("uint32_t") int id, @Cast("uint8_t*") ByteBuffer data);
    public native @Cast("uint32_t") int id();
    public native @Cast("uint64_t") long ts();
    public native boolean isEOS();
    public native @Cast("uint32_t") int occupancy();
}
