/*
 * JavaCPP binding to the native SVFootHillSessionCtrl in androidappmusic. A caller takes the
 * shared controller from instance(), builds a session exchange from a challenge, then turns the
 * server response into a session context. The reset calls clear one context or all of them.
 */
package com.apple.android.music.foothill.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Platform(include = "SVFootHillSessionCtrl.h", link = "androidappmusic")
public class SVFootHillSessionCtrlJNI {
    @Name("SVFootHillSessionCtrl")
    public static class SVFootHillSessionCtrlPtr extends Pointer {
        public static native SVFootHillSessionCtrlPtr instance();

        public static native void destroy();

        @ByVal
        public native SVData.SVDataPtr generateSessionExchange(@StdString String psinfo, @Const @ByRef SVData.SVDataPtr challenge, @StdString String adamId, @StdString String clientInstanceInfo);

        public native long generateSessionContext(@StdString String sessionExchangeInfo, @StdString String response);

        public native void resetSessionContext(@StdString String psinfo);

        /**
         * Bound to the native resetAllContexts under the Java name reset.
         */
        public native @Name("resetAllContexts")
        void reset();

        public native int error();
    }
}
