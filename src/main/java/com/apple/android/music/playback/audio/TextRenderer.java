/*
 * Decodes a text track into cues on the player's render loop and, when a sink exists, passes the
 * raw bytes of each sample it reads to an AudioSink built from the keys carried on that sample.
 * Each render call first takes decoded output and advances through event times up to the playback
 * position, dispatching cues when they change. It then reads source samples into decoder input
 * buffers until none are free or nothing more can be read. A stream change while a decoder exists
 * sets renderState, so the old decoder is drained before a new one is made. Cues reach the
 * TextOutput through a Handler on the given looper, or directly when no looper is given.
 */
package com.apple.android.music.playback.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.playback.sink.AudioSink;
import com.apple.android.music.renderer.SampleDecryptor;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Collections;
import java.util.List;

public final class TextRenderer extends BaseRenderer implements Handler.Callback {
    private final FormatHolder formatHolder;
    private final SubtitleDecoderFactory decoderFactory;
    private Format format;
    private SubtitleDecoder decoder;
    private SubtitleInputBuffer inputBuffer;
    /**
     * Decoded buffer waiting until its timeUs reaches the playback position; it then becomes
     * outputBuffer.
     */
    private SubtitleOutputBuffer nextOutputBuffer;
    private SubtitleOutputBuffer outputBuffer;
    /**
     * Index into outputBuffer's event times; -1 makes nextEventTime return Long.MAX_VALUE.
     */
    private int nextEventIndex;
    /**
     * Set once an end-of-stream input buffer has been queued; it stops the input loop until the
     * next reset.
     */
    private boolean outputEnded;
    private boolean inputEnded;
    /**
     * 0 means no replacement is pending, 1 means a new stream arrived while a decoder existed, and
     * 2 means the closing buffer has been queued to the old decoder; releaseDecoder returns it to
     * 0.
     */
    private int renderState;
    private final Handler outputHandler;
    private final TextOutput output;
    private AudioSink audioSink;
    /**
     * Keys from the last sample that rebuilt audioSink; each later sample is compared against
     * them.
     */
    private SampleKeys codecInfo;

    public TextRenderer(TextOutput output, Looper looper) {
        this(output, looper, SubtitleDecoderFactory.DEFAULT);
    }

    public TextRenderer(TextOutput output, Looper looper, SubtitleDecoderFactory decoderFactory) {
        super(3);
        this.output = (Assertions.checkNotNull(output));
        // With no looper there is no handler, so cues are delivered on the thread that calls
        // render.
        this.outputHandler = looper == null?null:new Handler(looper, this);
        this.decoderFactory = decoderFactory;
        this.formatHolder = new FormatHolder();
        this.codecInfo = null;
        this.audioSink = null;
    }

    @Override
    public String getName() {
        return "TextRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        if(this.decoderFactory.supportsFormat(format)) {
            return format.drmInitData == null?4:2;
        } else {
            return MimeTypes.isText(format.sampleMimeType)?1:0;
        }
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
        // Only the first format is used; formatHolder is seeded so that subsampleOffsetUs can be
        // read in render before any format has been read.
        this.format = formats[0];
        this.formatHolder.format = this.format;
        if(this.decoder != null) {
            // An existing decoder is kept for now; render queues a closing buffer to it and
            // recreates it only after its end-of-stream output comes back.
            this.renderState = 1;
        } else {
            this.decoder = this.decoderFactory.createDecoder(this.format);
        }

    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        this.clearCues();
        this.outputEnded = false;
        this.inputEnded = false;
        // A pending replacement is resolved at once by building a decoder for the current format;
        // otherwise the existing decoder is flushed and reused.
        if(this.renderState != 0) {
            this.recreateDecoder();
        } else {
            this.releaseBuffers();
            this.decoder.flush();
        }

    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // Once inputEnded is set, render does nothing more until a reset; isEnded() reports this flag.
        if(!this.inputEnded) {
            if(this.nextOutputBuffer == null) {
                this.decoder.setPositionUs(positionUs);

                try {
                    this.nextOutputBuffer = this.decoder.dequeueOutputBuffer();
                } catch (SubtitleDecoderException e) {
                    throw createRendererException(e, this.format, PlaybackException.ERROR_CODE_DECODING_FAILED);
                }
            }

            if(this.getState() == 2) {
                boolean cuesChanged = false;
                if(this.outputBuffer != null) {
                    // Example: event times of 0, 2000000 and 5000000 with index 1 at position
                    // 3000000 move the index to 2, set cuesChanged, and stop because 5000000 is
                    // past the position.
                    for(long eventTime = this.nextEventTime(); eventTime <= positionUs; eventTime = this.nextEventTime()) {
                        ++this.nextEventIndex;
                        cuesChanged = true;
                    }
                }

                if(this.nextOutputBuffer != null) {
                    SubtitleOutputBuffer nextBuffer = this.nextOutputBuffer;
                    if(nextBuffer.isEndOfStream()) {
                        // The end marker is acted on only after the current buffer has no later
                        // events, so the last cues still get dispatched before the track ends or
                        // the decoder is swapped.
                        if(!cuesChanged && this.nextEventTime() == Long.MAX_VALUE) {
                            if(this.renderState == 2) {
                                this.recreateDecoder();
                            } else {
                                this.releaseBuffers();
                                this.inputEnded = true;
                            }
                        }
                    } else if(nextBuffer.timeUs <= positionUs) {
                        if(this.outputBuffer != null) {
                            this.outputBuffer.release();
                        }

                        this.outputBuffer = nextBuffer;
                        this.nextOutputBuffer = null;
                        // The index is recomputed from the position, so events the new buffer
                        // holds before that position are not stepped through one by one.
                        this.nextEventIndex = this.outputBuffer.getNextEventTimeIndex(positionUs);
                        cuesChanged = true;
                    }
                }

                if(cuesChanged) {
                    // outputBuffer cannot be null here, because cuesChanged is only set inside the
                    // outputBuffer null check or right after outputBuffer is assigned.
                    this.dispatchCues(this.outputBuffer.getCues(positionUs));
                }

                // While renderState is 2, no more input is fed; render waits for the old decoder's
                // end-of-stream output.
                if(this.renderState != 2) {
                    try {
                        while(!this.outputEnded) {
                            if(this.inputBuffer == null) {
                                this.inputBuffer = this.decoder.dequeueInputBuffer();
                                if(this.inputBuffer == null) {
                                    // The decoder has no free input buffer, so reading resumes on
                                    // a later render call.
                                    return;
                                }
                            }

                            if(this.renderState == 1) {
                                // The buffer is queued with no sample data; once it comes back as
                                // end-of-stream output, the decoder is recreated.
                                this.inputBuffer.setFlags(4);
                                this.decoder.queueInputBuffer(this.inputBuffer);
                                this.inputBuffer = null;
                                this.renderState = 2;
                                return;
                            }

                            // FLAG_REQUIRE_FORMAT is passed while format is null, so a format is
                            // read before any sample.
                            int result = this.readSource(this.formatHolder, this.inputBuffer, this.format == null ? SampleStream.FLAG_REQUIRE_FORMAT : 0);
                            if(result == -5) {
                                this.format = this.formatHolder.format;
                                if(this.decoder != null) {
                                    // A new format read from the stream replaces the decoder
                                    // straight away, without draining the old one.
                                    this.recreateDecoder();
                                }
                                continue;
                            }

                            if(result == -4) {
                                try {
                                    // the buffer carries new key info: rebuild the decryptor
                                    if(this.codecInfo == null || !this.codecInfo.equals(SampleKeys.of(this.inputBuffer))) {
                                        this.codecInfo = new SampleKeys(SampleKeys.of(this.inputBuffer));
                                        this.getClass().getSimpleName();
                                        int scheme = this.codecInfo.protectionType;
                                        if(this.audioSink != null) {
                                            // The old sink is flushed before it may be replaced or
                                            // reused with the new keys.
                                            this.audioSink.flush();
                                        }

                                        // A sink is only built when a key array holds data and the type is 3,
                                        // 2, 6, 5 or 7. Otherwise the previous sink, already
                                        // flushed, stays in use.
                                        if(this.codecInfo.keyData != null && this.codecInfo.keyData.length > 0 || this.codecInfo.extraKeyData != null && this.codecInfo.extraKeyData.length > 0) {
                                            if(this.codecInfo.protectionType == 3) {
                                                this.getClass().getSimpleName();
                                                this.audioSink = new SampleDecryptor(3, this.codecInfo.keyData, this.codecInfo.extraKeyData, 2);
                                            } else if(this.codecInfo.protectionType == 2) {
                                                this.getClass().getSimpleName();
                                                this.audioSink = new SampleDecryptor(2, this.codecInfo.keyData, null, 2);
                                            } else if(this.codecInfo.protectionType == 6) {
                                                this.getClass().getSimpleName();
                                                this.audioSink = new SampleDecryptor(6, this.codecInfo.keyData, null, 2);
                                            } else if(this.codecInfo.protectionType == 5 || this.codecInfo.protectionType == 7) {
                                                if(this.codecInfo.keyData == null) {
                                                    this.getClass().getSimpleName();
                                                } else {
                                                    this.getClass().getSimpleName();
                                                    int keyLength = this.codecInfo.keyData.length;
                                                }

                                                this.audioSink = new SampleDecryptor(this.codecInfo.protectionType, this.codecInfo.keyData, null, 2);
                                            }
                                        }
                                    }

                                    if(this.audioSink != null) {
                                        // The sink sees the sample bytes before flip and before
                                        // the buffer is queued to the decoder.
                                        this.audioSink.handleBuffer(this.inputBuffer.data);
                                    }
                                } catch (RuntimeException e) {
                                    e.getMessage();
                                    // A RuntimeException thrown while the sink is built or used
                                    // becomes a decoding-failed renderer exception.
                                    throw createRendererException(e, this.format, PlaybackException.ERROR_CODE_DECODING_FAILED);
                                }

                                if(this.inputBuffer.isEndOfStream()) {
                                    this.outputEnded = true;
                                } else {
                                    this.inputBuffer.subsampleOffsetUs = this.formatHolder.format.subsampleOffsetUs;
                                    // flip readies the buffer's data for the decoder to read; an
                                    // end-of-stream buffer is queued without it.
                                    this.inputBuffer.flip();
                                }

                                this.decoder.queueInputBuffer(this.inputBuffer);
                                this.inputBuffer = null;
                            } else if(result == -3) {
                                return;
                            }
                        }
                    } catch (SubtitleDecoderException e) {
                        throw createRendererException(e, this.format, PlaybackException.ERROR_CODE_DECODING_FAILED);
                    }
                }
            }
        }
    }

    @Override
    protected void onDisabled() {
        this.format = null;
        this.clearCues();
        // releaseDecoder calls release on the decoder, so this path expects a decoder to exist.
        this.releaseDecoder();
        if(this.audioSink != null) {
            this.audioSink.flush();
            this.audioSink = null;
        }

        if(this.codecInfo != null) {
            // The keys are cleared before being dropped, so the next enable rebuilds the sink from
            // the first sample it reads.
            this.codecInfo.clear();
            this.codecInfo = null;
        }

    }

    @Override
    public boolean isReady() {
        // Always true, so the player never waits on this renderer to buffer.
        return true;
    }

    @Override
    public boolean isEnded() {
        return this.inputEnded;
    }

    private void releaseBuffers() {
        // The buffer's keys are released before the reference is dropped.
        if(this.inputBuffer != null && SampleKeys.of(this.inputBuffer) != null) {
            SampleKeys.of(this.inputBuffer).clear();
        }

        this.inputBuffer = null;
        // With the index at -1, nextEventTime reports no pending events until a new output buffer
        // sets it again.
        this.nextEventIndex = -1;
        if(this.outputBuffer != null) {
            this.outputBuffer.release();
            this.outputBuffer = null;
        }

        if(this.nextOutputBuffer != null) {
            this.nextOutputBuffer.release();
            this.nextOutputBuffer = null;
        }

    }

    private void releaseDecoder() {
        this.releaseBuffers();
        this.decoder.release();
        this.decoder = null;
        // Resetting to 0 lets render feed input again after a replacement.
        this.renderState = 0;
    }

    private void recreateDecoder() {
        this.releaseDecoder();
        this.decoder = this.decoderFactory.createDecoder(this.format);
    }

    private long nextEventTime() {
        // Long.MAX_VALUE marks that no events are pending, which ends the advance loop in render
        // and lets the end-of-stream check pass.
        return this.nextEventIndex != -1 && this.nextEventIndex < this.outputBuffer.getEventTimeCount()?this.outputBuffer.getEventTime(this.nextEventIndex):Long.MAX_VALUE;
    }

    private void dispatchCues(List<Cue> cues) {
        // A null list is dropped, while an empty list is sent on so the output clears its cues.
        if(cues != null) {

            for (Cue cue : cues) {
                CharSequence text = cue.text;
            }

            if(this.outputHandler != null) {
                // Message code 0 is the only one handleMessage accepts.
                this.outputHandler.obtainMessage(0, cues).sendToTarget();
            } else {
                this.emitCues(cues);
            }

        }
    }

    private void clearCues() {
        this.dispatchCues(Collections.emptyList());
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == 0) {
            this.emitCues((List)msg.obj);
            return true;
        } else {
            // Any other message code is rejected, because this handler only ever posts code 0.
            throw new IllegalStateException();
        }
    }

    private void emitCues(List<Cue> cues) {
        this.output.onCues(cues);
    }
}
