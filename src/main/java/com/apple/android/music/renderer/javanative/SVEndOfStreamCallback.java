/*
 * Native function pointer that relays an end-of-stream notification to a Java RenderCallback's
 * onFlushed. It holds the listener weakly and guards it with the instance lock.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.audio.RenderCallback;

import java.lang.ref.WeakReference;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = { "SVAudioRenderer.h", "SVAudioRendererImpl.h",
        "SVMediaRendererObserver.h", "SVAudioRendererObserver.h",
        "SVBuffer.h", "SVAudioSample.h" },

        link = { "androidappmusic" })
public class SVEndOfStreamCallback extends FunctionPointer {
    public SVEndOfStreamCallback() {
        allocate();
    }

    private native void allocate();

    // Null until setObserverJNI is called. Before that call, and after the listener is collected,
    // call is a no-op.
    private WeakReference<RenderCallback> observerJNI = null;

    public void setObserverJNI(RenderCallback mListener) {
        synchronized (SVEndOfStreamCallback.this) {
            observerJNI = new WeakReference<RenderCallback>(mListener);
        }
    }

    // Runs under the same lock as setObserverJNI. onFlushed is therefore invoked while the lock is
    // held, and a listener swap waits until it returns.
    public void call() {
        synchronized (SVEndOfStreamCallback.this) {
            RenderCallback mListener = null;
            if (observerJNI != null) {
                mListener = observerJNI.get();
                if (mListener != null)
                {
                    mListener.onFlushed();
                }
            }
        }
    }
}
