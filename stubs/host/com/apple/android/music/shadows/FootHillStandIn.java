/*
 * Stand-in for the FootHill key session of the androidappmusic library, which can't be had here:
 * Robolectric shadows of its JavaCPP bindings. No keys are made. The session exchange returns a payload
 * built from its inputs (the configured device id, the session id, the adam id, the client info and the
 * certificate), and a session context is made only when a licence is given.
 */
package com.apple.android.music.shadows;

import com.apple.android.music.foothill.javanative.FootHillConfig;
import com.apple.android.music.foothill.javanative.SVData;
import com.apple.android.music.foothill.javanative.SVFootHillSessionCtrlJNI;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import static com.apple.android.music.shadows.NativeStandInConfig.ptr;

public final class FootHillStandIn {
    private static String deviceId;
    private static SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr session;
    private static long contexts;

    private FootHillStandIn() {
    }

    @Implements(FootHillConfig.class)
    public static class ShadowFootHillConfig {
        @Resetter
        public static void reset() {
            deviceId = null;
            session = null;
            contexts = 0;
        }

        @Implementation
        protected static void config(String androidId) {
            deviceId = androidId;
        }
    }

    @Implements(SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr.class)
    public static class ShadowSVFootHillSessionCtrlPtr {
        @Implementation
        protected static SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr instance() {
            if (session == null) {
                session = new SVFootHillSessionCtrlJNI.SVFootHillSessionCtrlPtr();
            }
            return session;
        }

        @Implementation
        protected SVData.SVDataPtr generateSessionExchange(String psinfo, SVData.SVDataPtr challenge, String adamId,
                String clientInstanceInfo) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            byte[] text = (deviceId + "\n" + psinfo + "\n" + adamId + "\n" + clientInstanceInfo + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            payload.write(text, 0, text.length);
            byte[] certificate = challenge.get().toBytes();
            if (certificate != null) {
                payload.write(certificate, 0, certificate.length);
            }
            byte[] bytes = payload.toByteArray();
            return SVData.SVDataPtr.create(bytes, bytes.length, true);
        }

        @Implementation
        protected long generateSessionContext(String sessionExchangeInfo, String response) {
            // Any non-empty response counts as a licence: it is not parsed or checked, and the
            // context is only a running count (1, 2, ...). A null or empty response gives 0.
            return response != null && !response.isEmpty() ? ++contexts : 0;
        }
    }

    @Implements(SVData.SVDataPtr.class)
    public static class ShadowSVDataPtr extends NativeStandInConfig.SharedPtr {
        @Implementation
        protected static SVData.SVDataPtr create(byte[] data, int size, boolean wipeOnDestroy) {
            SVData.SVDataNative dataNative = new SVData.SVDataNative();
            ShadowSVDataNative shadow = Shadow.extract(dataNative);
            shadow.bytes = Arrays.copyOf(data, size);
            return ptr(new SVData.SVDataPtr(), dataNative);
        }

        @Implementation
        protected SVData.SVDataNative get() {
            return (SVData.SVDataNative) target;
        }
    }

    @Implements(SVData.SVDataNative.class)
    public static class ShadowSVDataNative {
        byte[] bytes;

        @Implementation
        protected Pointer getBytes() {
            return new BytePointer(bytes);
        }

        @Implementation
        protected long getLength() {
            return bytes.length;
        }
    }
}
