/*
 * Exposes one static native factory that returns an SVDecryptorPtr by value. It builds the
 * decryptor from a type, key and IV bytes with explicit sizes, a track type and a computeIV flag.
 */
package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("SVDecryptorFactory")
@Platform(include={"SVDecryptorFactory.h"},
        link={"androidappmusic"})
public class SVDecryptorFactory extends Pointer {
 
    // The two int arguments are cast directly to the native SVDecryptorType and
    // SVDecryptorTrackType, with no range check on the Java side.
    @ByVal
    public static native SVDecryptor.SVDecryptorPtr create(@Cast("SVDecryptor::SVDecryptorType") int type,
    @Cast("const uint8_t*") byte[] key, @Cast("uint32_t") int keySize,
    @Cast("const uint8_t*") byte[] iv, @Cast("uint32_t") int ivSize,
    @Cast("SVDecryptor::SVDecryptorTrackType") int trackType, boolean computeIV);
}
