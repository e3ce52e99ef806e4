/*
 * Stand-in for the sample decryptor of the androidappmusic library, which can't be had here: Robolectric
 * shadows of its JavaCPP bindings. No decryption is done; samples pass through unchanged.
 */
package com.apple.android.music.shadows;

import com.apple.android.music.renderer.javanative.SVDecryptor;
import com.apple.android.music.renderer.javanative.SVDecryptorFactory;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.IntPointer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.apple.android.music.shadows.NativeStandInConfig.ptr;

public final class DecryptorStandIn {
    private DecryptorStandIn() {
    }

    @Implements(SVDecryptor.class)
    public static class ShadowSVDecryptor {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(SVDecryptorFactory.class)
    public static class ShadowSVDecryptorFactory {
        @Implementation
        protected static SVDecryptor.SVDecryptorPtr create(int type, byte[] key, int keySize, byte[] iv, int ivSize,
                int trackType, boolean computeIV) {
            // Every argument is ignored here, while the library's decryptor works from the key and
            // IV.
            return ptr(new SVDecryptor.SVDecryptorPtr(), new SVDecryptor.SVDecryptorNative());
        }
    }

    @Implements(SVDecryptor.SVDecryptorPtr.class)
    public static class ShadowSVDecryptorPtr extends NativeStandInConfig.SharedPtr {
        @Implementation
        protected SVDecryptor.SVDecryptorNative get() {
            return (SVDecryptor.SVDecryptorNative) target;
        }
    }

    @Implements(SVDecryptor.SVDecryptorNative.class)
    public static class ShadowSVDecryptorNative {
        @Implementation
        protected void decryptSample(ByteBuffer sample, int size, IntPointer sz) {
            sz.put(size);
        }
    }
}
