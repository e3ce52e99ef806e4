package com.apple.android.music.renderer.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Result of a native decoder or renderer call; an error code of 0 means success.
 */
@Name("SVError")
@Platform(include={"SVError.h"},
        link={"androidappmusic"})
public class SVError extends Pointer
{
    public native int errorCode();
    public native @StdString String errorDescription();
    public native int componentErrorCode();
}
