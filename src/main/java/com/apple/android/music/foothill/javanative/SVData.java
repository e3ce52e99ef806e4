/*
 * JavaCPP bindings to a native SVData buffer held through std::shared_ptr and linked against
 * androidappmusic. SVDataPtr makes a shared buffer from a Java byte array and exposes the object
 * it holds. SVDataNative copies the bytes and length back out into Java arrays or strings.
 */
package com.apple.android.music.foothill.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "SVData.h", link = "androidappmusic")
public class SVData {
    @Name("std::shared_ptr<SVData>")
    public static class SVDataPtr extends Pointer {
        @Name("SVData::create")
        public static native
        @ByVal
        @Namespace("")
        SVDataPtr create(@Cast("const void*") byte[] data, int size, boolean wipeOnDestroy);

        public native SVDataNative get();
    }

    @Name("SVData")
    public static class SVDataNative extends Pointer {
        public
        @Const
        @Name("bytes")
        native Pointer getBytes();

        public
        @Name("length")
        native long getLength();

        @Override
        public String toString() {
            String data = null;
            // An empty buffer gives null, not an empty string; the bytes are decoded with the
            // platform default charset.
            if (getLength() > 0) {
                int byteLength = (int) getLength();
                byte[] bytes = new byte[byteLength];
                getBytes().position(0).limit(byteLength).asByteBuffer().get(bytes);
                data = new String(bytes);
            }

            return data;
        }

        public byte[] toBytes() {
            byte[] bytes = null;
            // Copies exactly length bytes from offset 0 of the native buffer into a new array;
            // null when the length is zero.
            if (getLength() > 0) {
                int byteLength = (int) getLength();
                bytes = new byte[byteLength];
                getBytes().position(0).limit(byteLength).asByteBuffer().get(bytes);
            }

            return bytes;
        }
    }
}
