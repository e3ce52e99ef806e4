package com.apple.android.music.playback.model;

/**
 * A decoder failure with the renderer's status code and the decoder's own code.
 */
public final class DecoderException extends Exception {
    private final int errorCode;
    private final int decoderCode;

    public DecoderException(String message, int errorCode, int decoderCode) {
        super(message);
        this.errorCode = errorCode;
        this.decoderCode = decoderCode;
    }

    public String getDiagnosticInfo() {
        // This gives, for example, "message errorCode: -5 decoderCode: 3".
        return getMessage() + " errorCode: " + errorCode + " decoderCode: " + decoderCode;
    }
}
