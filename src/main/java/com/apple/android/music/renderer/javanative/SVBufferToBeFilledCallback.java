/*
 * Wraps a native function pointer that forwards a sample count to a Java RenderCallback as
 * onUnderrun. The listener is held weakly, and both setting it and invoking call synchronize on
 * this instance, so the two never interleave.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.audio.RenderCallback;

import java.lang.ref.WeakReference;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = { "SVAudioRenderer.h", "SVAudioRendererImpl.h",
        "SVMediaRendererObserver.h", "SVAudioRendererObserver.h",
        "SVBuffer.h", "SVAudioSample.h" },

        link = { "androidappmusic" })
public class SVBufferToBeFilledCallback extends FunctionPointer {
    public SVBufferToBeFilledCallback() {
        allocate();
    }

    private native void allocate();

    // Held weakly so this callback does not keep the listener alive. Once the listener is
    // collected, call does nothing.
    private WeakReference<RenderCallback> observerJNI = null;

    public void setObserverJNI(RenderCallback mListener) {
        synchronized (SVBufferToBeFilledCallback.this) {
            observerJNI = new WeakReference<RenderCallback>(mListener);
        }
    }

    // JavaCPP invokes call when native code calls the function pointer. The int8_t cast limits the
    // count it receives to -128 through 127.
    public void call(@Cast("int8_t") int samplesPlayedSoFar) {
        synchronized (SVBufferToBeFilledCallback.this) {
            RenderCallback mListener = null;
            if (observerJNI != null) {
                mListener = observerJNI.get();
                if (mListener != null)
                {
                    mListener.onUnderrun(samplesPlayedSoFar);
                }
            }
        }
    }
}
