/*
 * Decrypts audio samples in place through a native decryptor that is created once in the
 * constructor. handleBuffer treats the buffer's position as the length of its data. It decrypts
 * from the start of the buffer and leaves the position at the decrypted length when that length is
 * shorter. flush frees the decryptor, and after that handleBuffer returns -1.
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.sink.AudioSink;
import com.apple.android.music.renderer.javanative.SVDecryptor;
import com.apple.android.music.renderer.javanative.SVDecryptorFactory;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.IntPointer;

public class SampleDecryptor implements AudioSink {

    private int schemeType;
    private SVDecryptor.SVDecryptorPtr decryptor;
    /**
     * A one-int native out parameter for the decrypted size, reset to 0 after each sample.
     */
    private IntPointer sizeOut;
    private int encryptionMode;




    /**
     * Defaults cbcMode to true.
     */
    public SampleDecryptor(int schemeType, byte[] keyId, byte[] iv, int keyLengthBits) {
        this(schemeType, keyId, iv, keyLengthBits, true);
    }
    public SampleDecryptor(int schemeType, byte[] keyId, byte[] iv, int keyLengthBits, boolean cbcMode) {
        this.schemeType = schemeType;

        decryptor = SVDecryptorFactory.create(schemeType, ((keyId != null) ? keyId
                : null), ((keyId != null) ? keyId.length : 0), ((iv != null) ? iv : null),
                ((iv != null) ? iv.length : 0), keyLengthBits, cbcMode);

        sizeOut = new IntPointer(1);
        sizeOut.put(0);
        encryptionMode = keyLengthBits;

    }

    @Override
    public void flush() {

        // After this, the decryptor is null and every later handleBuffer call returns -1.
        if (decryptor != null) {
            decryptor.deallocate();
            decryptor = null;
        }

    }

    @Override
    public int handleBuffer(ByteBuffer sbuffer) {
        int result = -1;
        // An empty buffer (position 0) or a flushed decryptor returns -1 and leaves the buffer
        // untouched.
        if (decryptor != null && sbuffer.position() > 0) {

            // With position 1024 and 1008 bytes reported, the position becomes 1008. A report of 0
            // or of 1024 or more keeps it at 1024.
            int position = sbuffer.position();
            sbuffer.position(0);
            decryptor.get().decryptSample(sbuffer, position, sizeOut);
            int bytesWritten = sizeOut.get();

            // keep a shorter decrypted length, otherwise restore the original size
            if (bytesWritten < position && bytesWritten > 0) {
                sbuffer.position(bytesWritten);
            } else {
                sbuffer.position(position);
            }
            result = 0;
            sizeOut.put(0);
        }
        return result;
    }

}
