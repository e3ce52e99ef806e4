package com.apple.android.music.playback.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An error that reached the player: its kind (0 renderer, 1 source, 2 playback state, 3 queue, 6
 * lease), its cause and any extra facts, such as the id of the failed item.
 */
public final class MediaPlayerException extends Exception {
    private final int type;
    private final Map<String, String> info = new HashMap<>();

    public MediaPlayerException(int type, Throwable cause) {
        // Without extra info, the message is the cause's toString.
        super(cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void addInfo(String key, String value) {
        // A repeated key overwrites the earlier value.
        info.put(key, value);
    }

    @Override
    public String getMessage() {
        // This gives, for example, "cause text {itemId=123}". HashMap order is not fixed.
        return info.isEmpty() ? super.getMessage() : super.getMessage() + " " + info;
    }
}
