package com.dalretra.sleep

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

import com.dalretra.sleep.host.ExpansionFileDelivery
import com.dalretra.sleep.stubs.SpotifyWebApiServer

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command: starts the app as Android does, on Robolectric, and saves a screenshot of
 * the first screen (see StartAppScreen).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Makes Robolectric instrument the Android jars at run time instead of using
        // pre-instrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // The JDK resolves host names from this file instead of DNS, so the app's server hosts map
        // to the addresses listed there.
        System.setProperty("jdk.net.hosts.file", File("src/test/resources/hosts").absolutePath)
        // MediaPlayer calls made in a wrong state act as on a device instead of throwing.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE")
        // The developer's own Apple Music key, and the Spotify Web API's stand-in.
        DeveloperKey.keys
        SpotifyWebApiServer.start()
        val result = JUnitCore.runClasses(StartAppScreen::class.java)
        result.failures.forEach { println(it.trace) }
        // Exits with 0 only when the screen test passed. exitProcess also ends the server's
        // threads, which would otherwise keep the JVM running.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppScreen {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The host's parts: the store has delivered the expansion file, and the user allows the
        // storage permissions when asked.
        ExpansionFileDelivery.deliver(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The !! throws when no activity is marked MAIN/LAUNCHER.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // Makes the intent explicit, as the one a launcher sends names its activity.
        intent.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The host's video player tells each video on screen that it is ready.
        videoViews(activity.window.decorView).forEach { shadowOf(it).onPreparedListener?.onPrepared(MediaPlayer()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val root = activity.window.decorView
        // Needs a laid-out root: a width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        // PNG is lossless, so the quality of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
        println("Activity: ${info.name}")
    }

    /**
     * Walks the view tree depth first and collects every VideoView in it.
     */
    private fun videoViews(view: View): List<VideoView> = when (view) {
        is VideoView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { videoViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
