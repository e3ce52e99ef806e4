/*
 * Source-retained marker for the int insertion modes taken by PlaybackQueue.insertProvider; its
 * constants, 0 through 6, name where a provider's items go.
 */
package com.apple.android.music.playback.queue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @exclude
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PlaybackQueueInsertionType {

    int INSERTION_TYPE_NONE = 0;

    int INSERTION_TYPE_REPLACE = 1;

    int INSERTION_TYPE_AT_END = 2;

    int INSERTION_TYPE_AFTER_CURRENT_ITEM = 3;

    int INSERTION_TYPE_BEFORE_CURRENT_ITEM = 4;

    int INSERTION_TYPE_CLEAR_AND_REPLACE = 5;

    int INSERTION_TYPE_KEEP_AND_REPLACE = 6;

}
