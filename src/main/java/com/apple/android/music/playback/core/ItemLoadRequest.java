package com.apple.android.music.playback.core;

/**
 * A caller's request for the items the renderers report; the engine delivers them on the
 * request's handler.
 */
public interface ItemLoadRequest {
}
