package com.apple.android.music.playback.audio;

/*
 * Callback's raised by the render engine
 */

public interface RenderCallback {
    /**
     * Raised when the engine has consumed the data of the given input buffer slot.
     */
    void onUnderrun(int input_buffer_index);
    void onFlushed();
    /**
     * playback_pos is in the same unit as the positions passed to the renderer.
     */
    void onPositionUpdated(long playback_pos);
    /**
     * Carries the input slot, a text description and a numeric code.
     */
    void onError(int input_buffer_index, String error, int errorCode);
}
