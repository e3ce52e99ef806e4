package com.apple.android.music.playback.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.a.a.a.b.a;
import com.a.a.a.d_2;
import com.a.a.a.h.j;
import com.a.a.a.k_2;
import com.apple.android.music.playback.sink.AudioSink;
import com.apple.android.music.renderer.SampleDecryptor;

import java.util.Collections;
import java.util.List;

/**
 * Feeds samples from the stream into a decoder and publishes the resulting cue lists to output.
 * Cues go through the looper's handler, or straight to output if there is none.
 */
public final class TextRenderer extends com.a.a.a.a_2 implements Handler.Callback {
    private final k_2 formatHolder;
    private final com.a.a.a.h.g_2 decoderFactory;
    private com.a.a.a.j_2 format;
    private com.a.a.a.h.e_2 decoder;
    private com.a.a.a.h.h inputBuffer;
    private com.a.a.a.h.i nextOutputBuffer;
    private com.a.a.a.h.i outputBuffer;
    private int nextEventIndex;
    private boolean outputEnded;
    private boolean inputEnded;
    private int renderState;
    private final Handler outputHandler;
    private final j output;
    private AudioSink audioSink;
    private a codecInfo;

    public TextRenderer(j output, Looper looper) {
        this(output, looper, com.a.a.a.h.g_2.a);
    }

    public TextRenderer(j output, Looper looper, com.a.a.a.h.g_2 decoderFactory) {
        super(3);
        this.output = (com.a.a.a.k.a.a(output));
        // With a null looper, cues are delivered synchronously on the rendering thread.
        this.outputHandler = looper == null?null:new Handler(looper, this);
        this.decoderFactory = decoderFactory;
        this.formatHolder = new k_2();
        this.codecInfo = null;
        this.audioSink = null;
    }

    @Override
    public int a(com.a.a.a.j_2 format) {
        if(this.decoderFactory.a(format)) {
            return a(null, format.i)?4:2;
        } else {
            return com.a.a.a.k.f.c(format.f)?1:0;
        }
    }

    @Override
    protected void a(com.a.a.a.j_2[] formats, long offsetUs) {
        // Only the first format of the array is used.
        this.format = formats[0];
        this.formatHolder.a = this.format;
        // An existing decoder is not replaced here. State 1 defers the rebuild until render has
        // pushed a final flagged buffer through it.
        if(this.decoder != null) {
            this.renderState = 1;
        } else {
            this.decoder = this.decoderFactory.b(this.format);
        }

    }

    @Override
    protected void a(long positionUs, boolean joining) {
        // After a position reset, a pending rebuild replaces the decoder instead of reusing it.
        this.clearCues();
        this.outputEnded = false;
        this.inputEnded = false;
        if(this.renderState != 0) {
            this.recreateDecoder();
        } else {
            this.releaseBuffers();
            this.decoder.c();
        }

    }

    @Override
    public void a(long positionUs, long elapsedRealtimeUs) throws d_2 {
        // Once inputEnded is set, render does nothing more until a reset; f() reports this flag.
        if(!this.inputEnded) {
            if(this.nextOutputBuffer == null) {
                this.decoder.a(positionUs);

                try {
                    this.nextOutputBuffer = this.decoder.b();
                } catch (com.a.a.a.h.f_2 e) {
                    throw d_2.a(e, this.A());
                }
            }

            if(this.q() == 2) {
                boolean cuesChanged = false;
                if(this.outputBuffer != null) {
                    // Steps past every event at or before positionUs. The loop stops when
                    // nextEventTime reaches Long.MAX_VALUE.
                    for(long eventTime = this.nextEventTime(); eventTime <= positionUs; eventTime = this.nextEventTime()) {
                        ++this.nextEventIndex;
                        cuesChanged = true;
                    }
                }

                if(this.nextOutputBuffer != null) {
                    com.a.a.a.h.i nextBuffer = this.nextOutputBuffer;
                    // When no event remains in the current buffer, state 2 rebuilds the decoder
                    // for the new format. Any other state ends the stream.
                    if(nextBuffer.c()) {
                        if(!cuesChanged && this.nextEventTime() == 9223372036854775807L) {
                            if(this.renderState == 2) {
                                this.recreateDecoder();
                            } else {
                                this.releaseBuffers();
                                this.inputEnded = true;
                            }
                        }
                    } else if(nextBuffer.a <= positionUs) {
                        if(this.outputBuffer != null) {
                            this.outputBuffer.e();
                        }

                        this.outputBuffer = nextBuffer;
                        this.nextOutputBuffer = null;
                        this.nextEventIndex = this.outputBuffer.a(positionUs);
                        cuesChanged = true;
                    }
                }

                // outputBuffer is never null here, because cuesChanged is only set while one
                // exists.
                if(cuesChanged) {
                    this.dispatchCues(this.outputBuffer.b(positionUs));
                }

                // In state 2 no input is fed, so the decoder can drain before it is rebuilt.
                if(this.renderState != 2) {
                    try {
                        while(!this.outputEnded) {
                            if(this.inputBuffer == null) {
                                this.inputBuffer = this.decoder.a();
                                // No free input buffer yet, so the next render call retries.
                                if(this.inputBuffer == null) {
                                    return;
                                }
                            }

                            // Queues the held buffer with flag 4 and switches to state 2, which
                            // blocks further input.
                            if(this.renderState == 1) {
                                this.inputBuffer.a_(4);
                                this.decoder.a(this.inputBuffer);
                                this.inputBuffer = null;
                                this.renderState = 2;
                                return;
                            }

                            // Passes true while no format is known yet.
                            int result = this.a(this.formatHolder, this.inputBuffer, this.format == null);
                            if(result == -5) {
                                // A new format rebuilds the decoder. The loop then reads again
                                // with the same input buffer.
                                this.format = this.formatHolder.a;
                                if(this.decoder != null) {
                                    this.recreateDecoder();
                                }
                                continue;
                            }

                            if(result == -4) {
                                try {
                                    // the buffer carries new key info: rebuild the decryptor
                                    if(this.codecInfo == null || !this.codecInfo.equals(this.inputBuffer.b)) {
                                        this.codecInfo = new a(this.inputBuffer.b);
                                        this.getClass().getSimpleName();
                                        int scheme = this.codecInfo.c;
                                        if(this.audioSink != null) {
                                            this.audioSink.flush();
                                        }

                                        // A sink is only built when a or b holds data and c is 3,
                                        // 2, 6, 5 or 7. Otherwise the previous sink, already
                                        // flushed, stays in use.
                                        if(this.codecInfo.a != null && this.codecInfo.a.length > 0 || this.codecInfo.b != null && this.codecInfo.b.length > 0) {
                                            if(this.codecInfo.c == 3) {
                                                this.getClass().getSimpleName();
                                                this.audioSink = new SampleDecryptor(3, this.codecInfo.a, this.codecInfo.b, 2);
                                            } else if(this.codecInfo.c == 2) {
                                                this.getClass().getSimpleName();
                                                this.audioSink = new SampleDecryptor(2, this.codecInfo.a, null, 2);
                                            } else if(this.codecInfo.c == 6) {
                                                this.getClass().getSimpleName();
                                                this.audioSink = new SampleDecryptor(6, this.codecInfo.a, null, 2);
                                            } else if(this.codecInfo.c == 5 || this.codecInfo.c == 7) {
                                                if(this.codecInfo.a == null) {
                                                    this.getClass().getSimpleName();
                                                } else {
                                                    this.getClass().getSimpleName();
                                                    int keyLength = this.codecInfo.a.length;
                                                }

                                                this.audioSink = new SampleDecryptor(this.codecInfo.c, this.codecInfo.a, null, 2);
                                            }
                                        }
                                    }

                                    if(this.audioSink != null) {
                                        // Every read buffer passes through the sink before it is
                                        // queued to the decoder.
                                        this.audioSink.handleBuffer(this.inputBuffer.c);
                                    }
                                } catch (RuntimeException e) {
                                    e.getMessage();
                                    throw d_2.a(e, this.A());
                                }

                                // After this buffer is queued, outputEnded ends the read loop.
                                if(this.inputBuffer.c()) {
                                    this.outputEnded = true;
                                } else {
                                    this.inputBuffer.e = this.formatHolder.a.w;
                                    this.inputBuffer.h();
                                }

                                this.decoder.a(this.inputBuffer);
                                this.inputBuffer = null;
                            } else if(result == -3) {
                                return;
                            }
                        }
                    } catch (com.a.a.a.h.f_2 e) {
                        throw d_2.a(e, this.A());
                    }
                }
            }
        }
    }

    @Override
    protected void d() {
        this.format = null;
        this.clearCues();
        this.releaseDecoder();
        if(this.audioSink != null) {
            this.audioSink.flush();
            this.audioSink = null;
        }

        if(this.codecInfo != null) {
            this.codecInfo.a();
            this.codecInfo = null;
        }

    }

    @Override
    public boolean e() {
        return true;
    }

    @Override
    public boolean f() {
        return this.inputEnded;
    }

    private void releaseBuffers() {
        // The buffer's b is released before the reference is dropped.
        if(this.inputBuffer != null && this.inputBuffer.b != null) {
            this.inputBuffer.b.a();
        }

        this.inputBuffer = null;
        // With -1, nextEventTime reports Long.MAX_VALUE until a new output buffer is taken.
        this.nextEventIndex = -1;
        if(this.outputBuffer != null) {
            this.outputBuffer.e();
            this.outputBuffer = null;
        }

        if(this.nextOutputBuffer != null) {
            this.nextOutputBuffer.e();
            this.nextOutputBuffer = null;
        }

    }

    /**
     * Requires a non-null decoder. This also clears any pending rebuild by resetting renderState
     * to 0.
     */
    private void releaseDecoder() {
        this.releaseBuffers();
        this.decoder.d();
        this.decoder = null;
        this.renderState = 0;
    }

    private void recreateDecoder() {
        this.releaseDecoder();
        this.decoder = this.decoderFactory.b(this.format);
    }

    private long nextEventTime() {
        // For example, index 3 in a buffer of 3 events, or index -1, both give Long.MAX_VALUE.
        return this.nextEventIndex != -1 && this.nextEventIndex < this.outputBuffer.b()?this.outputBuffer.a(this.nextEventIndex):9223372036854775807L;
    }

    private void dispatchCues(List<com.a.a.a.h.a_2> cues) {
        // A null list is ignored. An empty list, as sent by clearCues, still goes out so that
        // output can clear.
        if(cues != null) {

            for (com.a.a.a.h.a_2 cue : cues) {
                CharSequence text = cue.a;
            }

            if(this.outputHandler != null) {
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
            // Only message 0, posted by dispatchCues, is expected.
            throw new IllegalStateException();
        }
    }

    private void emitCues(List<com.a.a.a.h.a_2> cues) {
        this.output.a(cues);
    }
}
