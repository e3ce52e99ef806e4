/*
 * Shows a session screen with a looping background video, a title giving the wake time or a
 * per-second countdown, fade-in animations, and controls that broadcast play/pause and cancel
 * intents. onCreate restores the saved state, binds the layout, then sets up text, animations and
 * the video player, in that order, because each step reads mBinding. The player is created in
 * setupVideoView, given the TextureView's surface once that exists, and loaded with a new file by
 * switchVideo when currentTrackIndex changes. The isPaused setter pauses or starts it. Leaving
 * through back saves a journal entry, sends analytics, broadcasts a cancel, opens the picker and
 * stops the playback service a second later.
 */
package com.dalretra.sleep.activities.base

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.RelativeLayout

import androidx.databinding.DataBindingUtil

import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.R
import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.activities.main.SessionTypePickerActivity
import com.dalretra.sleep.databinding.ActivityMusicPlayingBinding
import com.dalretra.sleep.managers.AppDataManager
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.models.FeedbackType
import com.dalretra.sleep.models.JournalEntry
import com.dalretra.sleep.services.PlaybackControlService

import java.io.File
import java.io.FileInputStream
import java.util.Date

import org.json.JSONObject

open class MusicPlayingActivity : BaseActivity() {
    /**
     * Last texture handed to the player, so the same texture is not wrapped in a new Surface
     * again.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Null until setupVideoView finds a non-empty video file, and again after onDestroy.
     */
    private var _introMediaPlayer: MediaPlayer? = null
    lateinit var mBinding: ActivityMusicPlayingBinding
    var btnCategories = arrayOf<Button>()

    /**
     * Saved and restored under the bundle key "STATE"; startAnimation sets it to STATE_WAIT.
     */
    var state = STATE_INIT

    /**
     * switchVideo runs only when the value really changes, e.g. -1 to 0 loads category video 0,
     * while setting 0 again just logs.
     */
    var currentTrackIndex = -1
        set(v) {
            if (field!=v) {
                Log.d("ForCorwin", "currentTrackIndex has been changed from $field to $v")
                field = v
                switchVideo()
            } else {
                Log.d("ForCorwin", "currentTrackIndex has been changed from $field to $v, didn't try to switchVideo")
                field = v
            }
        }

    /**
     * Starts as true. The setter reads mBinding, so it must not be set before onCreate binds the
     * layout. Each set to true also sends an "Activity paused" event, even when the value was
     * already true.
     */
    var isPaused = true
        set(v) {
        field = v
        if (v) {
            mBinding.btnPlay.setImageResource(R.drawable.btn_play)
            _introMediaPlayer?.pause()
            trackPausedActivityOnMixpanel()
        } else {
            mBinding.btnPlay.setImageResource(R.drawable.btn_pause)
            _introMediaPlayer?.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Corwin", "MusicPlayingActivity.onCreate")

        savedInstanceState?.let {
            state = it.getInt("STATE")
        }

        // Any extras at all, whatever their keys, trigger app.setTime(-1, 0).
        if (intent.extras!=null && intent.extras!!.size()>0) {
            app.setTime(-1, 0)
        }

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_music_playing)

        setupTextStuff()

        startAnimation()
        setupVideoView()
        trackActivityStarted()
    }

    private fun trackActivityStarted() {
        Log.d("Corwin", "Started activity ${app.chosenActivity}")
        val mixProp = JSONObject()
        mixProp.put("Activity", app.chosenActivity)
        SLEEPApp.current.mixpanel.track("Activity started", mixProp)
    }

    private fun trackActivityPaused() {
        Log.d("Tobias", "Paused activity ${app.chosenActivity}")
        val mixProp = JSONObject()
        mixProp.put("Activity", app.chosenActivity)
        SLEEPApp.current.mixpanel.track("Activity paused", mixProp)
    }

    /**
     * The Sleep activity shows a fixed wake time. Every other activity starts a self-rescheduling
     * main-thread loop that rewrites the title.
     */
    private fun setupTextStuff() {
        setFont(mBinding.root)

        mBinding.tvTitle.typeface = Typeface.createFromAsset(assets, "SofiaProLight.otf")

        mBinding.tvCategory.text = app.categoryName

        //wake up time:的话用简单地算一下了，Wake me up at hh:mm
        if (app.chosenActivity === ActivityType.Sleep) {
            mBinding.tvTitle.text = "Wake me up at ${app.timeString}"
        } else {
            var handler = Handler(Looper.getMainLooper())
            // Refreshes the remaining time once per second
            var refreshRemainingTime = object : Runnable{
                override fun run() {
                    // A null target date ends the loop, since nothing reposts it.
                    if (app.targetDate == null) {
                        return
                    }
                    var date = app.targetDate!!

                    var now = Date()

                    // Minutes round up on any leftover seconds, e.g. 5430 s gives hours=1 and
                    // minute=1830/60+1=31, so the title reads "1 hour 31 minutes remaining".
                    var ms = date.time - now.time
                    var second = ms / 1000
                    var hours = second / 3600
                    var minute = 0L
                    if (second % 60 > 0) {
                        minute = second % 3600 / 60 + 1
                    } else {
                        minute = second % 3600 / 60
                    }
                    // 59 minutes and some seconds round up to the next hour.
                    if (minute == 60L) {
                        hours += 1
                        minute = 0
                    }

                    var str: String = ""
                    if (hours > 1) {
                        str = "$hours hours"
                    } else if (hours > 0) {
                        str = "$hours hour"
                    }

                    if (minute > 1) {
                        str += " $minute minutes"
                    } else if (minute > 0) {
                        if (hours > 0) {
                            str += " $minute minute"
                        } else {
                            // With no hours the text starts without a leading space, so a single
                            // minute reads "a minute".
                            str += "a minute"
                        }
                    }


                    // Under two rounded minutes the countdown text is replaced: 1 gives "nearing
                    // completion". 0 or less, e.g. -3 s gives minute=0, gives "Session completed".
                    if (hours < 1 && minute < 2) {
                        if (minute == 1L) {
                            mBinding.tvTitle.text = "Session nearing completion"
                        } else {
                            mBinding.tvTitle.text = "Session completed"
                        }
                    } else {
                        mBinding.tvTitle.text = "$str remaining"
                    }

                    // Reschedules itself every second for as long as targetDate stays non-null.
                    handler.postDelayed(this, 1000)
                }
            }
            handler.post(refreshRemainingTime)
        }
    }

    /**
     * Reads the video's real size and computes the width it would have if scaled to the screen's
     * height. It then sets a left margin that centres it, which is negative when that width
     * exceeds the screen. Example: a 1920x1080 video on a 1080x2340 screen scales to 4160 wide,
     * giving a margin of (1080-4160)/2=-1540. Only the margins change here.
     */
    private fun adjustVideoViewLayout(videoName: String) {

        // Get the width of the video (before its scaled)
        var metaRetriever = MediaMetadataRetriever();
        metaRetriever.setDataSource(videoName);
        var height = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        var width = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        metaRetriever.release();

        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)

        val screenWidth = displaymetrics.widthPixels
        val screenHeight = displaymetrics.heightPixels

        val ratio = height.toDouble() / width.toDouble()
        val scaleHeight = (screenHeight / ratio).toInt()

        var videoLayoutParams = mBinding.videoTextureView.layoutParams
        (videoLayoutParams as RelativeLayout.LayoutParams).leftMargin = (screenWidth - scaleHeight)/2
        videoLayoutParams.topMargin = 0
        mBinding.videoTextureView.layoutParams = videoLayoutParams

    }

    private fun setupVideoView() {
        // The screen always opens on category video 0. If it is missing or empty, the player stays
        // null and no texture listener is set.
        val videoName: String? = app.getCategoryVideo(0)
        if (videoName == null) {
            Log.d("ForCorwin", "Couldn't find the video & can't play it - $videoName")
            return
        }

        val file = File(videoName)
        if (!file.exists() || file.length()==0L) {
            Log.d("ForCorwin", "Couldn't find the video & can't play it - $videoName")
            return
        }
        // MediaPlayer.setDataSource(FileDescriptor) lets the caller close the descriptor once the
        // call returns, which is why the stream is closed straight after.
        val input = FileInputStream(file)

        _introMediaPlayer = MediaPlayer()
        Log.d("ForCorwin", "Media Player Created with $videoName, but will be reset ${file.length()}")
        _introMediaPlayer?.setLooping(true)
        _introMediaPlayer?.reset()
        _introMediaPlayer?.setDataSource(input.fd)
        input.close()
        // Preparing never starts playback: the player is only paused here if needed. Playback
        // begins when isPaused becomes false or when switchVideo runs.
        _introMediaPlayer?.setOnPreparedListener {
            Log.d("ForCorwin", "Media Player setOnPreparedListener, isPaused=$isPaused")

            if (isPaused) {
                it.pause()
            }
        }

        // Restarts the player after it finishes, unless the activity is already destroyed.
        // Failures are only logged.
        _introMediaPlayer?.setOnCompletionListener { player->
            Log.d("ForCorwin", "Media Player setOnCompletionListener , isDestroyed=$isDestroyed")
            try {
                if (!isDestroyed) {
                    player.start()
                }
            } catch (ex:Exception) {
                Log.d("ForCorwin", "Error at MusicPlayingActivity.setOnCompletionListener")
            }
        }
        // Prepares in the background. The prepared listener above fires when that completes.
        _introMediaPlayer?.prepareAsync()

        if (TextUtils.isEmpty(videoName)) {
            showInformDialog("Couldn't find obb file in /Android/data/$packageName directory", Runnable {
                finish()
            })
        } else {
            // The listener removes itself on its first call, so the margins are computed once,
            // after the view has a layout.
            mBinding.videoTextureView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    mBinding.videoTextureView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    adjustVideoViewLayout(videoName!!)
                }
            });

            mBinding.videoTextureView
                    .surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // Comparing with the stored texture avoids attaching a second Surface for the same
                // texture.
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                    if (surfaceTexture != st) {
                        Log.d("ForCorwin", "MediaPlayer surfaceTextureListener.onSurfaceTextureAvailable")
                        _introMediaPlayer!!.setSurface(Surface(st))
                        surfaceTexture = st
                    }
                }
                override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {

                }
                // Detaches the surface from the player. Returning true lets the view release the
                // texture.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    Log.d("ForCorwin", "MediaPlayer surfaceTextureListener.onSurfaceTextureDestroyed")
                    _introMediaPlayer?.setSurface(null)
                    return true
                }
                override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

                }
            }

        }
    }

    /**
     * Toggles the controls with a 300 ms fade. When hiding, the view stays VISIBLE until the fade
     * ends and becomes INVISIBLE 100 ms later. fillAfter keeps the faded alpha in the meantime.
     */
    fun onVideoClick(@Suppress("UNUSED_PARAMETER") v: View) {
        val alphaAnimation: AlphaAnimation
        if (mBinding.layoutControls.visibility == View.VISIBLE) {
            alphaAnimation = AlphaAnimation(1.0f, 0.0f)
            alphaAnimation.duration = 300
            alphaAnimation.fillAfter = true
            alphaAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    Handler().postDelayed({
                        mBinding.layoutControls.visibility = View.INVISIBLE
                    }, 100)
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        } else {
            mBinding.layoutControls.visibility = View.VISIBLE
            alphaAnimation = AlphaAnimation(0.0f, 1.0f)
            alphaAnimation.duration = 300
            alphaAnimation.fillAfter = true
        }
        mBinding.layoutControls.startAnimation(alphaAnimation)
    }

    /**
     * One 1-second fade is shared by nav, play and speaker. rotationView spins a full turn while
     * fading in over the same second.
     */
    fun startAnimation() {
        val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
        alphaAnimation.duration = 1000
        alphaAnimation.fillAfter = true
        alphaAnimation.interpolator = AccelerateInterpolator(0.5f)

        mBinding.layoutNav.visibility = View.VISIBLE
        mBinding.layoutNav.startAnimation(alphaAnimation)
        mBinding.layoutPlay.visibility = View.VISIBLE
        mBinding.layoutPlay.startAnimation(alphaAnimation)
        mBinding.btnSpeaker.visibility = View.VISIBLE
        mBinding.btnSpeaker.startAnimation(alphaAnimation)

        mBinding.rotationView.visibility = View.VISIBLE
        // true makes both child animations use the set's interpolator, assigned below.
        val set = AnimationSet(true)
        var alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.duration = 1000

        val animRotate = RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                .5f)
        animRotate.duration = 1000

        set.addAnimation(alphaAnim)
        set.addAnimation(animRotate)

        set.interpolator = AccelerateInterpolator(0.5f)

        mBinding.rotationView.startAnimation(set)

        state = STATE_WAIT
    }

    // The intro video's player goes with the screen; the texture view is let go after this.
    override fun onDestroy() {
        _introMediaPlayer?.release()
        _introMediaPlayer = null
        super.onDestroy()
    }

    /**
     * Writes the key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("STATE", state)
        Log.d("Tobias", "MusicPlayingActivity.onSaveInstanceState")
    }

    /**
     * Back runs the same leave path as the back button: analytics, journal, cancel broadcast and
     * navigation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        onClickBack(mBinding.btnPrev)
    }

    /**
     * Needs both startTime and chosenActivity to save an entry. invalidateAll runs whether or not
     * an entry was saved.
     */
    private fun recordResponseAndDismiss() {
        if (SLEEPApp.current.startTime != null && SLEEPApp.current.chosenActivity != null) {
            val date = Date()
            val startTime = SLEEPApp.current.startTime!!
            // Minutes are rounded up, e.g. 61 s gives (61+59)/60=2, 60 s gives 1 and 0 s gives 0.
            val timeCompleted: Long = (((date.time - startTime.time)/ 1000) + 59) / 60
            val journalEntry = JournalEntry(SLEEPApp.current.chosenActivity!!,
                    SLEEPApp.current.startTime!!,
                    FeedbackType.None,
                    false,
                    timeCompleted.toInt())
            journalEntry.assignThumbnailImage()
            AppDataManager.shared.createSingleJournalEntry(this, journalEntry)
        } else {
            Log.d("Corwin", "Unable to save to Journal entry. Missing either properties")
            Log.d("Corwin", "Missing SLEEPApp.current.startTime?${SLEEPApp.current.startTime}")
            Log.d("Corwin", "Missing SLEEPApp.current.chosenActivity?${SLEEPApp.current.chosenActivity}")
        }

        SLEEPApp.current.invalidateAll()
    }

    /**
     * Sends an "Incomplete activity" event with elapsed minutes rounded down, e.g. 119999 ms gives
     * 1, then a separate "Activity exited" event.
     */
    private fun trackIncompleteActivityOnMixpanel() {
            val now = Date()
            val mixProp = JSONObject()
            mixProp.put("Duration (m)", (now.time - (SLEEPApp.current.startTime?.time ?: 0))/ 60000)
            mixProp.put("Activity", SLEEPApp.current.chosenActivity.toString())
            mixProp.put("Desired duration (m)", SLEEPApp.current.getDurationInMinute())
            SLEEPApp.current.mixpanel.track("Incomplete activity", mixProp)

        Log.d("Tobias", "Exited activity ${app.chosenActivity}")
        val mixProp2 = JSONObject()
        mixProp2.put("Activity", app.chosenActivity)
        SLEEPApp.current.mixpanel.track("Activity exited", mixProp2)
    }

    private fun trackPausedActivityOnMixpanel() {
        val mixProp = JSONObject()
        mixProp.put("Activity", app.chosenActivity)
        SLEEPApp.current.mixpanel.track("Activity paused", mixProp)

    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickBack(v: View) {
        this.trackIncompleteActivityOnMixpanel()
        recordResponseAndDismiss()
        app.cancelNotification()

        val cancelIntent = Intent(SpotifyManager.shared.kSpotifyConnectionChangedNotifyIntent)
        cancelIntent.putExtra("type", "CancelledByUser")
        this.sendBroadcast(cancelIntent)

        // The service is stopped one second later on this thread's Handler, after finish() has
        // already been called below.
        Handler().postDelayed({
            val intent = Intent(this, PlaybackControlService::class.java)
            Log.d("Tobias", "MusicPlayingActivity.onClickBack - Cancelling Service")
            stopService(intent)
        }, 1000)

        startActivity(Intent(this, SessionTypePickerActivity::class.java))
        finish()
    }


    @Suppress("UNUSED_PARAMETER")
    fun onClickPlay(v: View) {
        val controlIntent = Intent(SpotifyManager.shared.kSpotifyPlaybackControlIntent)
        if (this.isPaused) {
            controlIntent.putExtra("action", "resume")
        } else {
            controlIntent.putExtra("action", "pause")
        }
        this.sendBroadcast(controlIntent)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickNext(v: View) {

    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickPrev(v: View) {

    }

    /**
     * Unlike setupVideoView, this prepares synchronously on the caller's thread and starts at
     * once. A missing or empty file leaves the current video playing. If the player is null, only
     * the stream is opened and closed.
     */
    private fun switchVideo() {
        val videoName: String = app.getCategoryVideo(currentTrackIndex)
        Log.d("Tobias", "Next video to play is $videoName")

        val file = File(videoName)
        if (!file.exists() || file.length()==0L) {
            return
        }
        Log.d("ForCorwin", "MediaPlayer switchVideo currentTrackIndex=$currentTrackIndex videoName=$videoName ${file.length()}")
        val input = FileInputStream(file)
        _introMediaPlayer?.reset()
        _introMediaPlayer?.setDataSource(input.fd)
        input.close()
        _introMediaPlayer?.prepare()
        _introMediaPlayer?.start()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickSpeaker(v: View) {
        // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the volume.
        val objAudio = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        objAudio.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
    }

}
