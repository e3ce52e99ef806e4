package com.dalretra.sleep.host

import android.content.Context
import android.media.MediaMetadataRetriever

import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.io.File

/**
 * Stand-in for the store's delivery of the expansion file (a host service): it places the
 * placeholder videos (src/test/resources/expansion) in the app's folder, where the app reads them.
 * It also tells Robolectric's media shadows the real facts of the placeholder media, which they
 * can't read themselves: every video is 180x320 and lasts 1 s, and so do the tones.
 */
object ExpansionFileDelivery {
    private const val WIDTH = "180"
    private const val HEIGHT = "320"
    private const val DURATION_MS = 1000

    fun deliver(context: Context) {
        // This provider answers every data source, not only these files, with 1 s and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(DURATION_MS, 0) }
        val videos = File(javaClass.getResource("/expansion")!!.toURI()).listFiles()!!
        val folder = context.getExternalFilesDir(null)!!
        for (video in videos) {
            val file = File(folder, video.name)
            video.copyTo(file, overwrite = true)
            val source = DataSource.toDataSource(file.path)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, WIDTH)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, HEIGHT)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, DURATION_MS.toString())
        }
    }
}
