package com.apple.android.music.playback.reporting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.apple.android.music.playback.core.PlaybackPlayer;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.tracks.TrackMetadata;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.OutputRoute;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.session.PlaybackPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PlaybackReporter implements PlaybackPlayer.PlaybackListener {

    private static final String TAG = PlaybackReporter.class.getSimpleName();

    private byte[] lastJingle;

    private final PlayerEnvironment environment;

    private PlayActivityEvent lastEvent;

    private PlayActivityEventBuilder currentEvent;

    private PlayActivityEventBuilder jingleEvent;

    private boolean isPendingEnd = false;
    private long pendingPosition = 0;
    private boolean isNearEnd = false;

    private long resumeTime;
    private long seekPosition = 0;

    private boolean isStarted = false;
    private String packageName;
    private String versionName;
    private final Context context;

    /**
     * Constructor for the PlaybackReporter for Play activity feature
     * @param environment :- PlayerEnvironment to be passed here
     */
    public PlaybackReporter(PlayerEnvironment environment) {
        this.context = environment.getContext();
        this.environment = environment;
        packageName = context.getPackageName();
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    /**
     * Callback to be called when a player completely skip to a new item onto a particular index.
     * @param player :- {@link PlaybackPlayer} that must be attached to the Play Activity Reporter.
     * @param previousIndex :- Index of the item that was playing before the skip.
     * @param indexInQueue :- Integer value to indicate the index for the skip action happened, -1 if none.
     */
    @Override
    public void onPlaybackIndexChanged(PlaybackPlayer player, int previousIndex, int indexInQueue) {
        // A pending end from onItemEnded decides the end reason by how the index moved: +1
        // and -1 give distinct reasons, any other jump or -1 closes the held currentEvent instead.
        if (isPendingEnd) {
            if (indexInQueue == -1) {
                finishEvent(player, 5, pendingPosition, currentEvent);
            } else if (indexInQueue == previousIndex + 1) {
                endEvent(player, 2, pendingPosition, previousIndex);
            } else if (indexInQueue == previousIndex - 1) {
                endEvent(player, 14, pendingPosition, previousIndex);
            } else {
                finishEvent(player, 5, pendingPosition, currentEvent);
            }
            // Both pending flags must be cleared here, or the next skip would reuse a stale end
            // position and reason.
            isPendingEnd = false;
            pendingPosition = 0;
        } else if (!isNearEnd) {
            finishEvent(player, 5, pendingPosition, currentEvent);
        } else {
            // Near-end skips report reason 7 against the previous index; pendingPosition still
            // holds the value from the last onItemEnded.
            endEvent(player, 7, pendingPosition, previousIndex);
            isNearEnd = false;
        }
        if(player.getPlaybackState() == 1) {
            beginEvent(player, true);
            isStarted = true;
        }
    }

    /**
     * Callback to be called when a player detect duration is known for the current item playing.
     * @param player - Reference to the playback play, which listeners are being registered for
     * @param queueItem - {@link PlayerQueueItem} item for which the duration is known
     * @param position - Position in the item in milliseconds, or -1 if unknown
     */
    @Override
    public void onItemEnded(PlaybackPlayer player, PlayerQueueItem queueItem, long position) {
        long durationFromItem = queueItem.getItem().getDuration();
        // Within 999 ms of the item's duration counts as a natural end, e.g. duration 200000 and
        // position 199500 gives a difference of 500, so isNearEnd is set; a zero or negative
        // duration always sets isPendingEnd.
        if (durationFromItem > 0 && Math.abs(position - durationFromItem) < 999) {
            isNearEnd = true;
        } else {
            isPendingEnd = true;
        }
        // Position -1 means the player has no position, so elapsed wall time since resumeTime is
        // used; resumeTime is started here if it was never set, which makes the first value 0.
        if (position == -1) {
            if (resumeTime == 0) {
                resumeTime = SystemClock.elapsedRealtime();
            }
            position = SystemClock.elapsedRealtime() - resumeTime;
        }
        pendingPosition = position;
    }

    /**
     * Callback to be called when a playback play detects error when playing an item
     * @param player Reference to the playback play, which listeners are being registered for
     * @param e A possible error thrown during the playback.
     */
    @Override
    public void onError(PlaybackPlayer player, MediaPlayerException e) {
        endEvent(player, 10, 0, player.getPlaybackQueueIndex());
    }

    /**
     * Receives track metadata for the playing item.<br>
     * This is to monitor radio jingles.
     * @param player Reference to the playback play, which listeners are being registered for
     * @param trackMetadataList TrackMetadata list for the tracks detected
     */
    @Override
    public void onQueueReordered(PlaybackPlayer player, List<TrackMetadata> trackMetadataList) {
        for (TrackMetadata trackMetadata : trackMetadataList) {
            // Only PRIV frames with this owner are treated as jingles; the frame data is compared
            // as raw bytes, so identical payloads in a row are reported once.
            if (("PRIV".equals(trackMetadata.getKey())) && ("com.apple.radio.ping.jingle".equals(trackMetadata.getValue()))) {
                byte[] hashedId = trackMetadata.getData();
                // Arrays.equals treats a null lastJingle as unequal to any non-null payload, so
                // the first jingle is always reported.
                if (!Arrays.equals(lastJingle, hashedId)) {
                    long position = player.getCurrentPosition();
                    reportJingle(player, hashedId);
                    lastJingle = hashedId;
                }
            }
        }
    }

    /**
     * Ends the current event at the given position.
     * @param player Reference to the playback play, which listeners are being registered for
     * @param playerItemPosition Position at which the event ends
     * @param playerItemDuration Duration for the current item in being played
     */
    @Override
    public void onProgress(PlaybackPlayer player, long playerItemPosition, long playerItemDuration) {
        endEvent(player, 12, playerItemPosition, player.getPlaybackQueueIndex());
    }


    /**
     * Ends the current event and remembers where the next event starts.
     * @param player Reference to the playback play, which listeners are being registered for
     * @param newPosition Position the next event starts from
     * @param playerItemPosition Position at which the current event ends
     */
    @Override
    public void onPositionSynced(PlaybackPlayer player, long newPosition, long playerItemPosition) {
        // seekPosition is stored before endEvent because populateEvent copies it into the event as
        // its start position.
        seekPosition = newPosition;
        endEvent(player, 13, playerItemPosition, player.getPlaybackQueueIndex());
    }

    /**
     * Fills fields shared by every event; must run after populatePlayActivityEvent so these values
     * override whatever the player set.
     */
    private void populateEvent(PlayActivityEventBuilder event) {
        event.setItemStartPosition(seekPosition);
        event.setItemLyricsId(null);
        event.setSubscriptionEnabled(environment.isSubscriptionEnabled());
        event.setPrivateEnabled(PlaybackPreferences.getInstance(context).isPrivateListeningEnabled());
        event.setOffline(isOffline());
        event.setStoreFrontId(environment.getStorefrontId());
        event.clientAppPackageName = packageName;
        event.clientAppVersion = versionName;
    }

    private synchronized void commitEvent(PlayActivityEventBuilder event) {
        int eventType = event.eventType, reason = event.eventEndReasonType;
        // Events with no subscription id, purchase id, lyrics id or station id are dropped without
        // updating lastEvent.
        if (event.itemSubscriptionId == 0
                && event.itemPurchaseId == 0
                && event.itemLyricsId == null
                && event.stationId == null) {
            return;
        }

        // The container path prefers the numeric container id, then the playlist global id, then
        // the station id; null if none is set.
        String objectPath = (event.containerAdamId != 0) ? String.valueOf(event.containerAdamId) : (event.playlistGlobalId != null) ? event.playlistGlobalId : (event.stationId != null) ? event.stationId : null;
        String lastEventPath = null;
        if (lastEvent != null) {
            lastEventPath = (lastEvent.containerAdamId != 0) ? String.valueOf(lastEvent.containerAdamId) : (lastEvent.playlistGlobalId != null) ? lastEvent.playlistGlobalId : (lastEvent.stationId != null) ? lastEvent.stationId : null;
        }
        // A begin event gets reason hint 1 when its container differs from the previous committed
        // event, or when there was no previous event or path.
        if (event.eventType == 1 && objectPath != null && (lastEvent == null || lastEventPath == null || !lastEventPath.equals(objectPath))) {
            event.setEventReasonHintType(1);
        }

        // Item type 9 events keep only the played length: start becomes 0 and end becomes |end -
        // start|, e.g. start 30000 and end 12000 give end 18000; ids, timestamp and end reason are
        // zeroed.
        if (event.itemType == 9) {
            event.setItemSubscriptionId(0);
            event.setContainerAdamId(0);
            event.setContainerType(0);
            event.setItemType(9);
            event.setStationId(null);
            event.setStationHash(null);
            event.setPlaylistVersionHash(null);
            event.setItemCloudId(0);
            event.setPlaylistCloudId(0);
            event.setContainerCloudAlbumId(null);
            event.setFeatureName(null);
            event.setRecommendationId(null);
            event.setEventEndReasonType(0);
            long position = Math.abs(event.itemEndPosition - event.itemStartPosition);
            event.setItemStartPosition(0);
            event.setItemEndPosition(position);
            event.setPersistentId(0);
            event.setTimestamp(0);
        }

        // Consecutive end events are chained so the second starts where the first ended, avoiding
        // overlapping ranges.
        if (event.eventType == 0 && lastEvent != null && lastEvent.eventType == 0) {
            event.itemStartPosition = lastEvent.itemEndPosition;
        }

        // lastEvent is a snapshot taken before build, so later edits to the builder (as
        // reportJingle does with currentEvent) do not change it.
        lastEvent = new PlayActivityEvent(event);
        sendPlayActivity(context.getApplicationContext(), event.build());
    }

    private void beginEvent(PlaybackPlayer player, boolean isReportRadioSong) {
        PlayActivityEventBuilder event = new PlayActivityEventBuilder();
        // event type 1 marks a begin event, 0 an end event
        event.setEventType(1);
        player.populatePlayActivityEvent(event, player.getPlaybackQueueIndex());
        // Radio songs begun from a skip always start at 0; otherwise the start is the player's
        // current position.
        seekPosition = isReportRadioSong ? 0 : player.getCurrentPosition();

        populateEvent(event);
        currentEvent = event;
        commitEvent(event);
    }

    /**
     * Builds a fresh end event for the given queue index, independent of currentEvent, which stays
     * set.
     */
    private void endEvent(PlaybackPlayer player, int endReason, long endPosition, int index) {
        isStarted = false;
        PlayActivityEventBuilder event = new PlayActivityEventBuilder();
        event.setEventType(0);
        event.setItemEndPosition(endPosition);
        event.setEventEndReasonType(endReason);
        player.populatePlayActivityEvent(event, index);
        populateEvent(event);
        fillPlayPosition(player, event);
        commitEvent(event);
    }

    /**
     * Closes the held begin event in place and clears it; does nothing beyond resetting isStarted
     * when there is none.
     */
    private void finishEvent(PlaybackPlayer player, int endReason, long endPosition, PlayActivityEventBuilder event) {
        isStarted = false;
        if (event == null) {
            return;
        }
        event.setEventType(0);
        event.setItemEndPosition(endPosition);
        event.setEventEndReasonType(endReason);
        populateEvent(event);
        fillPlayPosition(player, event);
        commitEvent(event);
        currentEvent = null;
    }

    private boolean isOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (connectivityManager != null) {
            info = connectivityManager.getActiveNetworkInfo();
        }
        return info == null || !info.isConnected();
    }

    /**
     * From API 26 on the intent is enqueued through the API 26 service wrapper; earlier versions
     * start ReportingService directly.
     */
    public static void sendPlayActivity(Context context, PlayActivityEvent playActivityEvent) {
        Intent intent = new Intent();
        intent.putExtra("playActivityEvent", playActivityEvent);
        intent.setAction("com.apple.android.music.playback.reporting.PLAY_ACTIVITY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReportingServiceApi26.enqueue(context, intent);
        } else {
            intent.setClass(context, ReportingService.class);
            context.startService(intent);
        }
    }

    /**
     * Reuses the most recent begin event; when currentEvent has been cleared, the previous jingle
     * event is reused so jingles keep being reported.
     */
    private void reportJingle(PlaybackPlayer player, byte[] hashedId) {
        if (currentEvent != null) {
            jingleEvent = currentEvent;
        }

        // Live streams have no usable player position, so time since the last resume is used
        // instead.
        long position = player.isLiveStream() ? SystemClock.elapsedRealtime() - resumeTime : player.getCurrentPosition();

        if (jingleEvent != null) {
            jingleEvent.setEventType(0);
            jingleEvent.setTimedMetadata(hashedId);
            jingleEvent.setItemType(7);
            jingleEvent.setEventEndReasonType(0);
            // Each jingle segment starts where the previous one on this builder ended.
            jingleEvent.setItemStartPosition(jingleEvent.itemEndPosition);
            jingleEvent.setItemEndPosition(position);
            fillPlayPosition(player, jingleEvent);
            commitEvent(jingleEvent);
        }
    }

    private void fillPlayPosition(PlaybackPlayer player, PlayActivityEventBuilder event) {
        // Duration is filled only for item types 4 and 7, and is 0 for live streams.
        if (event.itemType == 4 || event.itemType == 7) {
            event.setItemDuration(player.isLiveStream() ? 0 : player.getDuration());
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackPlayer player, int currentState, int newState) {
        long position = player.getCurrentPosition();
        switch (newState) {
            // Entering state 1 starts a begin event unless one is already open, and always
            // restarts the resume clock.
            case 1:
                if (!isStarted) {
                    beginEvent(player, false);
                    isStarted = true;
                }
                resumeTime = SystemClock.elapsedRealtime();
                break;
            case 2:
                if (position == -1) {
                    if (resumeTime == 0) {
                        resumeTime = SystemClock.elapsedRealtime();
                    }
                    position = SystemClock.elapsedRealtime() - resumeTime;
                }
                // An end with reason 3 is reported only when leaving state 1, so repeated state 2
                // changes add nothing.
                if (currentState == 1) {
                    endEvent(player, 3, position, player.getPlaybackQueueIndex());
                }break;
        }
    }

    @Override
    public void onRepeatModeChanged(PlaybackPlayer player, int repeatMode) {

    }

    @Override
    public void onPlaybackSpeedChanged(PlaybackPlayer player, int newPlaybackSpeed, int newPlaybackRate, float pitch) {

    }

    @Override
    public void onPlaybackQueueItemsAdded(PlaybackPlayer player, int insertionType, int containerType, int itemType) {

    }

    @Override
    public void onMetadataUpdated(PlaybackPlayer player, PlayerQueueItem newItem) {

    }

    @Override
    public void onPlaybackStateUpdated(PlaybackPlayer player) {

    }

    @Override
    public void onQueueChanged(PlaybackPlayer player, List<PlayerQueueItem> newQueue) {

    }

    @Override
    public void onOutputRoutesChanged(PlaybackPlayer player, Set<OutputRoute> newSet) {

    }

    @Override
    public void onShuffleModeChanged(PlaybackPlayer player, int shuffleMode) {

    }

    @Override
    public void onBufferingStateChanged(PlaybackPlayer player, boolean isBuffering) {

    }
}
