/*
 * Maps the native SVAudioDecoderJNI class into Java through JavaCPP, so each method here is a
 * direct native call with no Java logic. A caller configures it with init and attaches an observer
 * built from the Java callback objects. It then feeds samples, decryption data and config changes,
 * and reads output through registered buffers and bufferToBeRendered. Lifecycle calls return an
 * SVError by value.
 */
package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("SVAudioDecoderJNI")
@Platform(include={"SVAudioDecoderJNI.h","SVAudioDecoderObserverJNI.h", "SVBuffer.h", "SVAudioSample.h"},
        link={"androidappmusic"})

public class SVAudioDecoderJNI extends Pointer
{
    // allocate() creates the native object and binds its address to this Pointer. Without it, this
    // Pointer holds no native object to call into.
    public SVAudioDecoderJNI() {
        allocate();
    }

    // Java ints and longs are cast to unsigned native types, so negative values wrap. For example,
    // flags of -1 arrive as 255. The int8_t result comes back sign-extended into a Java int, in
    // the range -128 to 127.
    public native @Cast("int8_t") int enqueueSample(@ByRef @Cast("uint8_t") @Const int flags, @ByRef @Cast("uint64_t") @Const long presentation_time_us, @ByRef @Cast("uint64_t") @Const long duration_us, @Cast("const uint8_t*") ByteBuffer data, @ByRef @Cast("uint32_t") @Const int data_size, boolean key_sample);
    public native @Cast("int8_t") int enqueueAudioConfigChange(@ByRef @Const long presentationTime, @ByRef @Const SVAudioDecoderConfig.SVAudioDecoderConfigSRef config);
    @ByVal
    public native SVError init(@ByRef @Const SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig);
    @ByVal
    public native SVError discardData();
    @ByVal
    public native SVError start();
    @ByVal
    public native SVError pause();
    @ByVal
    public native SVError stop();
    @ByVal
    public native SVError reset();
    public native @Cast("int8_t") int state();
    public native boolean requiresOutputBuffers();
    public native boolean hasPendingData();
    public native void bufferConsumed(int index);
    // key and iv_out are Java arrays passed as const uint8_t pointers. Their sizes travel as
    // separate arguments rather than being taken from the array lengths.
    public native void enqueueDecryptionData(@ByRef @Const int iv, @Cast("const uint8_t*") byte[] key, @ByRef @Cast("uint32_t") @Const int key_size, @Cast("const uint8_t*") byte[] iv_out, @ByRef @Cast("uint32_t") @Const int iv_size);
    public native void setObserver(@ByRef @Const SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr observer);
    public native void clearOutputBuffers();
    public native boolean registerOutputBuffer(@ByPtr @Const SVBuffer buffer);
    @Const public native SVBuffer bufferToBeRendered();
    public native int samplingRate();
    public native int numberOfChannels();
    public native int outputFormat();
    public native int framesPerPacket();

    private native void allocate();
}
