/*
 * Plays music video frames through the platform's codecs, by extending ExoPlayer's MediaCodec
 * video renderer without changing its behaviour.
 */
package com.apple.android.music.playback.media.video;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * The engine's video renderer: music videos are decoded by the platform's codecs.
 */
public final class VideoRenderer extends MediaCodecVideoRenderer {

    public VideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                         Handler eventHandler, VideoRendererEventListener eventListener,
                         int maxDroppedFramesToNotify) {
        // All arguments pass through unchanged; the dropped-frame count sets how many frames may
        // be dropped before the listener hears of it.
        super(context, mediaCodecSelector, allowedJoiningTimeMs, eventHandler, eventListener,
                maxDroppedFramesToNotify);
    }
}
