/*
 * Adapts the native audio decoder to the AudioRenderer interface. The constructor builds the three
 * native callbacks and one observer that bundles them. setRenderCallback points every callback at
 * the caller's RenderCallback and attaches the observer, so decoder events only reach the caller
 * after it has been called. Compressed samples go in through writeFrames and config changes.
 * Decoded output flows through buffers registered by queueBuffers and handed out by
 * getOutputBuffer and releaseOutputBuffer. Every method checks the decoder for null and then
 * returns a neutral value (null, 0, false or -1).
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.audio.AudioRenderer;
import com.apple.android.music.playback.audio.RenderCallback;
import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig;
import com.apple.android.music.renderer.javanative.SVAudioDecoderJNI;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVErrorCallback;
import com.apple.android.music.renderer.javanative.SVFuseAudioDecoderObserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Wraps the native audio decoder and forwards its callbacks to a {@link RenderCallback}.
 */
public class AudioDecoderRenderer implements AudioRenderer {


    private SVAudioDecoderJNI decoder;
    private SVBufferToBeFilledCallback bufferCallback;
    private SVErrorCallback errorCallback;
    private SVEndOfStreamCallback endOfStreamCallback;

    /**
     * Created once in the constructor from the three callbacks and attached to the decoder in
     * setRenderCallback.
     */
    private SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr decoderObserver;
    /**
     * The last set of wrappers registered by queueBuffers, indexed by their position in that call.
     */
    private ArrayList<SVBuffer> outputBuffers;

    public AudioDecoderRenderer() {
        decoder = new SVAudioDecoderJNI();
        bufferCallback = new SVBufferToBeFilledCallback();
        errorCallback = new SVErrorCallback();
        endOfStreamCallback = new SVEndOfStreamCallback();
        decoderObserver =
                SVFuseAudioDecoderObserver.SVAudioDecoderObserver.create(bufferCallback, endOfStreamCallback,
                        errorCallback);
        outputBuffers = new ArrayList<>();

    }

    @Override
    public void setRenderCallback(RenderCallback renderCallback) {
        // All three callbacks forward to the same RenderCallback, and the observer is attached
        // only after they are set.
        bufferCallback.setObserverJNI(renderCallback);
        errorCallback.setObserverJNI(renderCallback);
        endOfStreamCallback.setObserverJNI(renderCallback);
        decoder.setObserver(decoderObserver);
    }

    @Override
    public int getState() {

        int queuedCount = 0;

        if (decoder != null) {
            // Returns the decoder's state value despite the variable name, and 0 when there is no
            // decoder.
            queuedCount = decoder.state();
        }

        return queuedCount;
    }

    @Override
    public boolean isActive() {

        boolean isActive = false;

        if (decoder != null) {
            isActive = decoder.hasPendingData();
        }

        return isActive;
    }

    /**
     * Each ByteBuffer is wrapped with its array index and registered in order, stopping at the
     * first rejection. With three buffers where the second is rejected, only index 0 is kept and
     * false is returned. A null or empty array returns false and leaves outputBuffers untouched.
     */
    @Override
    public boolean queueBuffers(ByteBuffer... buffers) {

        boolean buffersPassed = false;
        ArrayList<SVBuffer> svBuffers = new ArrayList<>();
        if (decoder != null) {
            if (buffers != null && buffers.length > 0) {

                for (int i = 0; i < buffers.length; i++) {
                    SVBuffer buffer = new SVBuffer(i, buffers[i]);
                    buffersPassed = decoder.registerOutputBuffer(buffer);
                    if (!buffersPassed) {
                        // The rejected wrapper is freed here because it is not added to svBuffers.
                        buffer.deallocate();
                        break;
                    }
                    svBuffers.add(buffer);
                }
                if (outputBuffers != null) {
                    // The previous list is emptied and then replaced by the wrappers from this
                    // call.
                    outputBuffers.clear();
                }
                outputBuffers = svBuffers;

            }
        }


        return buffersPassed;

    }


    @Override
    public boolean requiresOutputBuffers() {

        boolean requiresOutputBuffers = false;

        if (decoder != null) {
            requiresOutputBuffers = decoder.requiresOutputBuffers();
        }

        return requiresOutputBuffers;
    }

    @Override
    public SVError initBuffer(ByteBuffer csd0) {

        SVError svError = null;

        if (decoder != null) {
            // The initial config is created with 0 for session id and channel count, unlike
            // FuseAudioRendererWrapper.initBuffer.
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioDecoderConfig =
                    SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(csd0, 0, 0);

            // calling decoder init
            svError = decoder.init(audioDecoderConfig);
            // The config wrapper is freed on this side right after init returns.
            audioDecoderConfig.deallocate();
        }

        return svError;
    }

    @Override
    public SVError start() {
        SVError svError = null;
        if (decoder != null) {
            svError = decoder.start();
        }
        return svError;
    }

    @Override
    public SVError pause() {
        SVError svError = null;
        if (decoder != null) {
            svError = decoder.pause();
        }
        return svError;
    }

    @Override
    public SVError stop() {
        SVError svError = null;
        if (decoder != null) {
            svError = decoder.stop();
        }
        return svError;
    }

    @Override
    public SVError release() {
        SVError svError = null;
        if (decoder != null) {
            svError = decoder.reset();
        }
        // Runs even without a decoder. outputBuffers is assigned in the constructor and only ever
        // replaced by a non-null list.
        outputBuffers.clear();
        return svError;
    }

    @Override
    public SVError flush() {
        SVError svError = null;
        if (decoder != null) {
            svError = decoder.discardData();
        }
        return svError;
    }

    @Override
    public int enqueueConfigChange(int format, ByteBuffer codecData) {
        if (decoder != null) {
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioDecoderConfig =
                    SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(format, codecData);
            // The config change is queued at timestamp 0. The method returns 0 whatever happens.
            decoder.enqueueAudioConfigChange(0L, audioDecoderConfig);
            audioDecoderConfig.deallocate();

        }
        return 0;
    }

    @Override
    public int writeFrames(int trackIndex, long presentationTimeUs, long sampleDuration, ByteBuffer sampleBuffer, boolean isAudio) {
        int length = -1;

        if (decoder != null) {
            // The buffer's position marks the end of the sample data. It is rewound to 0 so the
            // decoder reads from the start, then restored. A position of 512 passes bytes 0 to
            // 511, and the position is set back to 512.
            int numberOfBytes = takePosition(sampleBuffer);
            length = decoder.enqueueSample(trackIndex, presentationTimeUs,
                    sampleDuration, sampleBuffer, numberOfBytes, isAudio);
            sampleBuffer.position(numberOfBytes);
        }
        return length;
    }

    @Override
    public void setCipherKeys(int appData, byte[] keyId, byte[] iv) {
        if (decoder != null) {
            // Null key or IV arrays are passed with length 0.
            decoder.enqueueDecryptionData(appData, keyId, (keyId != null) ? keyId.length : 0, iv, (iv != null) ? iv.length : 0);
        }

    }

    @Override
    public SVBuffer getOutputBuffer() {
        SVBuffer svBuffer = null;
        if (decoder != null) {
            svBuffer = decoder.bufferToBeRendered();
        }
        return svBuffer;
    }

    @Override
    public void releaseOutputBuffer(int index) {
        if (decoder != null) {
            decoder.bufferConsumed(index);
        }
    }

    @Override
    public int getSampleRate() {
        int sampleRate = 0;
        if (decoder != null) {
            sampleRate = decoder.samplingRate();
        }
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        int channelCount = 0;

        if (decoder != null) {
            channelCount = decoder.numberOfChannels();
        }
        return channelCount;
    }

    @Override
    public int getOutputFormat() {
        int outputFormat = 0;
        if (decoder != null) {
            outputFormat = decoder.outputFormat();
        }
        return outputFormat;
    }

    @Override
    public int getFramesPerPacket() {
        int framesPerPacket = 0;
        if (decoder != null) {
            framesPerPacket = decoder.framesPerPacket();
        }
        return framesPerPacket;
    }


    @Override
    public void reset() {
        if (decoder != null) {
            // Both the decoder's registrations and the local list are cleared, but only when a
            // decoder exists.
            decoder.clearOutputBuffers();
            outputBuffers.clear();
        }
    }

    /**
     * Rewinds the buffer to its start and returns the position it had before.
     */
    public static int takePosition(ByteBuffer buffer) {
        // A buffer filled up to position 300 returns 300 and is left at position 0.
        int position = buffer.position();
        buffer.position(0);
        return position;
    }

}
