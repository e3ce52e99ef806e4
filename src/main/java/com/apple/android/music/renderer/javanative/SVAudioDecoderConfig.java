/*
 * Declares JavaCPP bindings that build a native SVAudioDecoderConfig, held in a std::shared_ptr,
 * from a format code and an audio specific config buffer. The static block loads the native
 * library before any binding is used. The two create overloads match two native constructor
 * argument orders, and both put the buffer position back after the native call.
 */
package com.apple.android.music.renderer.javanative;

import com.apple.android.music.renderer.AudioDecoderRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioDecoderConfig.h"},
        link={"androidappmusic"})
public class SVAudioDecoderConfig
{
    static
    {
        // Loads the linked native library once, at class initialisation, so the native methods
        // below can resolve.
        Loader.load();
    }

    // Java peer of std::shared_ptr<SVAudioDecoderConfig>. Instances come back by value from
    // std::make_shared, so the native config lives as long as some shared_ptr refers to it.
    @Namespace("")
    @Name("std::shared_ptr<SVAudioDecoderConfig>")
    static public class SVAudioDecoderConfigSRef extends Pointer
    {
        @Namespace("")
        @ByVal
        @Name("std::make_shared<SVAudioDecoderConfig>")
        private static native SVAudioDecoderConfigSRef createSharedPtr(@ByRef @Cast("uint32_t") @Const int format, @Cast("const uint8_t*") ByteBuffer data, @ByRef @Cast("uint32_t") @Const int data_size);
        @Namespace("")
        @ByVal
        @Name("std::make_shared<SVAudioDecoderConfig>")
        private static native SVAudioDecoderConfigSRef createSharedPtr(@Cast("const uint8_t*") ByteBuffer data, @ByRef @Cast("uint32_t") @Const int data_size, @ByRef @Cast("uint32_t") @Const int format, @ByRef @Cast("uint32_t") @Const int options);
        /**
         * Passes the value returned by takePosition as data_size, then sets the buffer position to
         * that same value. For example, if takePosition yields 12, the native side receives
         * data_size 12 and the buffer ends at position 12.
         */
        public static SVAudioDecoderConfigSRef create(ByteBuffer audioSpecificConfig, int format, int options)
        {
            int oldPosition = AudioDecoderRenderer.takePosition(audioSpecificConfig);
            SVAudioDecoderConfigSRef ref = createSharedPtr(audioSpecificConfig, oldPosition, format, options);
            ((Buffer) audioSpecificConfig).position(oldPosition);
            return ref;
        }

        /**
         * Follows the same steps as the overload above, but puts the format first and passes no
         * options, matching the three-argument native constructor.
         */
        public static SVAudioDecoderConfigSRef create(int format, ByteBuffer audioSpecificConfig)
        {
            int oldPosition = AudioDecoderRenderer.takePosition(audioSpecificConfig);
            SVAudioDecoderConfigSRef ref = createSharedPtr(format, audioSpecificConfig, oldPosition);
            ((Buffer) audioSpecificConfig).position(oldPosition);
            return ref;
        }

    }
}
