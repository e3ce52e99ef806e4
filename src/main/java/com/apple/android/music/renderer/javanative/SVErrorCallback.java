/*
 * Native function pointer that passes an SVError to a Java RenderCallback's onError. It splits the
 * error into its code, description and component error code. The listener is held weakly and
 * guarded by the instance lock.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.audio.RenderCallback;

import java.lang.ref.WeakReference;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVMediaRendererObserver.h","SVAudioRendererObserver.h"},
        link={"androidappmusic"})
public class SVErrorCallback extends FunctionPointer {
    public SVErrorCallback() {
        allocate();
    }
    private native void allocate();

    // Each setObserverJNI call replaces this reference, so only the most recent listener receives
    // errors.
    private WeakReference<RenderCallback> observerJNI = null;

    public void setObserverJNI(RenderCallback mListener)
    {
        synchronized (SVErrorCallback.this) {
            observerJNI = new WeakReference<RenderCallback>(mListener);
        }
    }

    // The error's fields are read during this call and handed to onError as plain values, so the
    // listener never holds the native SVError.
    public void call(@ByRef @Const SVError error) {
        synchronized (SVErrorCallback.this) {
            RenderCallback mListener = null;
            if (observerJNI != null) {
                mListener = observerJNI.get();
                if (mListener != null)
                {
                    mListener.onError(error.errorCode(),error.errorDescription(),error.componentErrorCode());
                }
            }
        }
    }
}
