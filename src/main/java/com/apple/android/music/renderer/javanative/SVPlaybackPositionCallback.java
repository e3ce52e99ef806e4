package com.apple.android.music.renderer.javanative;

import com.apple.android.music.playback.audio.RenderCallback;

import java.lang.ref.WeakReference;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = { "SVAudioRenderer.h", "SVAudioRendererImpl.h",
        "SVMediaRendererObserver.h", "SVAudioRendererObserver.h" },

        link = { "androidappmusic" })
public class SVPlaybackPositionCallback extends FunctionPointer {
    public SVPlaybackPositionCallback() {
        allocate();
    }

    private native void allocate();

    // Weak, as in the other callbacks: once the listener is collected, positions are dropped.
    private WeakReference<RenderCallback> observerJNI = null;

    public void setObserverJNI(RenderCallback mListener) {
        synchronized (SVPlaybackPositionCallback.this) {
            observerJNI = new WeakReference<RenderCallback>(mListener);
        }
    }

    // The position is in microseconds.
    public void call(@Cast("uint64_t") long playbackPosition) {
        synchronized (SVPlaybackPositionCallback.this) {
            RenderCallback mListener = null;
            if (observerJNI != null) {
                mListener = observerJNI.get();
                if (mListener != null)
                {
                    mListener.onPositionUpdated(playbackPosition);
                }
            }
        }
    }
}
