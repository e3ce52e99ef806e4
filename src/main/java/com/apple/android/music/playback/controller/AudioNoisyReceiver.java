package com.apple.android.music.playback.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Broadcast receiver that pauses playback when the audio output is about to become noisy.
 */
final class AudioNoisyReceiver extends BroadcastReceiver {

    /**
     * Filter for the audio becoming noisy broadcast.
     */
    private static final IntentFilter noisyFilter;

    static {
        // The filter is built once and shared by all instances. It matches only the
        // audio-becoming-noisy broadcast.
        noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    }

    /**
     * Application context used to register the receiver.
     */
    private final Context appContext;

    /**
     * Handler on which broadcasts are delivered.
     */
    private final Handler handler;

    /**
     * Delegate player controller to perform playback actions of the received intent.
     */
    private final MediaPlayerController playerController;

    /**
     * Tells if the broadcastReceiver is registered or not.
     */
    private boolean registered;

    /**
     * Instantiates a {@link AudioNoisyReceiver} delegate to the provided {@link MediaPlayerController}.
     *
     * @param context Context whose application context is used for registration.
     * @param handler Handler on which broadcasts are delivered.
     * @param playerController Player controller instance to delegate commands.
     */
    AudioNoisyReceiver(Context context, Handler handler, MediaPlayerController playerController) {
        appContext = context.getApplicationContext();
        this.handler = handler;
        this.playerController = playerController;
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again because onReceive can be called with other intents. Pausing
        // goes back through the controller's queue rather than acting on the player here.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // Pause the playback.
            playerController.pause();
        }
    }

    /**
     * Starts listening for changes in the device audio state and delegating events to the controller.
     */
    void register() {
        // The flag makes repeated register calls harmless. Registering the same receiver twice
        // would otherwise deliver each broadcast more than once.
        if (!registered) {
            // Passing the handler makes onReceive run on that handler's thread.
            appContext.registerReceiver(this, noisyFilter, null, handler);
            registered = true;
        }
    }

    /**
     * Stops listening for the changes in the device audio state.
     */
    void unregister() {
        // Unregistering a receiver that is not registered throws, so the flag guards against that
        // call.
        if (registered) {
            appContext.unregisterReceiver(this);
            registered = false;
        }
    }
}
