/*
 * Binds the native SVDecryptor and the std::shared_ptr that owns it. Java code gets a pointer from
 * SVDecryptorFactory and reaches decryptSample through get().
 */
package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("")
@Platform(include={"SVDecryptor.h"},
        link={"androidappmusic"})
public class SVDecryptor {
    public SVDecryptor() {
    }

    static
    {
        Loader.load();
    }

    @Name("SVDecryptor")
    public static class SVDecryptorNative extends Pointer {
        /**
         * The sample is passed as a writable uint8_t pointer along with its size. sz is passed as
         * a uint32_t pointer, so the native side can write through it.
         */
        public native void decryptSample(@Cast("uint8_t*") ByteBuffer sample, @Cast("uint32_t") int size, @Cast("uint32_t*") IntPointer sz);
    }

    @Name("std::shared_ptr<SVDecryptor>")
    public static class SVDecryptorPtr extends Pointer {

        public SVDecryptorPtr() {

        }

        /**
         * Returns the raw decryptor held by the shared_ptr. Ownership stays with the shared_ptr.
         */
        public native SVDecryptorNative get();

    }
}
