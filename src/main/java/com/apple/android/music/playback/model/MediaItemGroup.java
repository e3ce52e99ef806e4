/*
 * Holds a numbered, titled list of media items that only this package can construct; getItems
 * returns the very list passed in, not a copy.
 */
package com.apple.android.music.playback.model;

import java.util.List;

public final class MediaItemGroup {

    private int groupId;
    private String title;
    List<MediaItem> items;

    MediaItemGroup(final int groupId, final String title, final List<MediaItem> items) {
        this.groupId = groupId;
        this.title = title;
        this.items = items;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public List<MediaItem> getItems() {
        return items;
    }
}
