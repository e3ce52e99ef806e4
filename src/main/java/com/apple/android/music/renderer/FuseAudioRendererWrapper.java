/*
 * Adapts a native audio renderer, built on a given OpenSL ES engine, to the AudioEngine interface.
 * It follows the same pattern as AudioDecoderRenderer. The constructor creates four callbacks,
 * including playback position, and one observer. setRenderCallback wires them to the caller and
 * attaches the observer. Unlike the decoder wrapper, init passes a session id and channel count,
 * seek discards data up to a timestamp, and config changes are queued at a caller-given time.
 * writeFrames passes the buffer's position as the sample length without rewinding it.
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.audio.AudioEngine;
import com.apple.android.music.playback.audio.RenderCallback;
import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVErrorCallback;
import com.apple.android.music.renderer.javanative.SVFuseAudioRendererJNI;
import com.apple.android.music.renderer.javanative.SVFuseAudioRendererObserver;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;
import com.apple.android.music.renderer.javanative.SVPlaybackPositionCallback;

import java.nio.ByteBuffer;

public class FuseAudioRendererWrapper implements AudioEngine {

    /**
     * Declared with the renderer type but always constructed as the Impl class on the engine
     * passed in.
     */
    private SVFuseAudioRendererJNI.SVFuseAudioRenderer renderer;
    private SVBufferToBeFilledCallback bufferCallback;
    private SVPlaybackPositionCallback positionCallback;
    private SVErrorCallback errorCallback;
    private SVEndOfStreamCallback endOfStreamCallback;

    /**
     * Bundles the four callbacks and is attached to the renderer only when setRenderCallback runs.
     */
    private SVFuseAudioRendererObserver.SVAudioRendererObserverPtr rendererObserver;

    public FuseAudioRendererWrapper(SVOpenSLESEngine.SVOpenSLESEnginePtr engine) {

        renderer = new SVFuseAudioRendererJNI.SVFuseAudioRendererImpl(engine);
        bufferCallback = new SVBufferToBeFilledCallback();
        positionCallback = new SVPlaybackPositionCallback();
        errorCallback = new SVErrorCallback();
        endOfStreamCallback = new SVEndOfStreamCallback();
        rendererObserver = SVFuseAudioRendererObserver.SVAudioRendererObserver.create(bufferCallback, positionCallback, endOfStreamCallback,
                errorCallback);


    }

    @Override
    public void setRenderCallback(RenderCallback renderCallback) {
        // All four callbacks forward to the one RenderCallback before the observer is attached.
        bufferCallback.setObserverJNI(renderCallback);
        positionCallback.setObserverJNI(renderCallback);
        errorCallback.setObserverJNI(renderCallback);
        endOfStreamCallback.setObserverJNI(renderCallback);
        renderer.setRendererObserver(rendererObserver);
    }

    @Override
    public void setVolume(float volume) {
        if (renderer != null) {
            renderer.setVolume(volume);
        }
    }

    @Override
    public boolean hasPendingData() {
        boolean hasPendingData = false;

        if (renderer != null) {
            hasPendingData = renderer.hasPendingData();
        }

        return hasPendingData;
    }

    @Override
    public int getState() {
        int state = 0;
        if (renderer != null) {
            state = renderer.state();
        }
        return state;
    }

    @Override
    public SVError initBuffer(ByteBuffer csd0, int sessionId, int channelCount) {
        SVError svError = null;

        if (renderer != null) {
            // The config wrapper carries the session id and channel count and is freed on this
            // side right after init returns.
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioDecoderConfig = SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(csd0, sessionId, channelCount);
            svError = renderer.init(audioDecoderConfig);
            audioDecoderConfig.deallocate();

        }

        return svError;
    }

    @Override
    public SVError play() {
        SVError svError = null;

        if (renderer != null) {
            svError = renderer.start();
        }

        return svError;
    }

    @Override
    public SVError pause() {
        SVError svError = null;
        if (renderer != null) {
            svError = renderer.pause();
        }
        return svError;
    }

    @Override
    public SVError release() {
        SVError svError = null;
        if (renderer != null) {
            svError = renderer.reset();
        }
        return svError;
    }

    @Override
    public SVError seek(long presentationTimeUs) {
        SVError svError = null;
        if (renderer != null) {
            // Seeking is done by discarding queued data relative to presentationTimeUs.
            svError = renderer.discardData(presentationTimeUs);
        }
        return svError;
    }

    /**
     * Queues a config change that takes effect at pts. It always returns 0, even without a
     * renderer.
     */
    @Override
    public int writeBufferWithTime(ByteBuffer csd0, int sessionId, int channelCount, long pts) {
        if (renderer != null) {
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioDecoderConfig = SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(csd0, sessionId, channelCount);
            renderer.enqueueAudioConfigChange(pts, audioDecoderConfig);
            audioDecoderConfig.deallocate();

        }
        return 0;
    }

    @Override
    public int writeFrames(int trackIndex, long presentationTimeUs, long sampleDuration, ByteBuffer sampleBuffer, boolean isAudio) {

        int length = -1;

        if (renderer != null) {
            // The current position is used as the byte count, and the buffer is not rewound before
            // or after, unlike AudioDecoderRenderer.writeFrames.
            int position = sampleBuffer.position();
            length = renderer.enqueueSample(trackIndex, presentationTimeUs,
                    sampleDuration, sampleBuffer, position, isAudio);

        }
        return length;
    }

    @Override
    public void setCipherKeys(int appData, byte[] keyId, byte[] iv) {

        if (renderer != null) {
            // Null key or IV arrays are passed with length 0.
            renderer.enqueueDecryptionData(appData, keyId, (keyId != null) ? keyId.length : 0, iv, (iv != null) ? iv.length : 0);
        }

    }
}
