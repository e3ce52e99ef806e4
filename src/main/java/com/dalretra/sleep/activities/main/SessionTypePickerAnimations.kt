package com.dalretra.sleep.activities.main

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

import com.dalretra.sleep.activities.base.BaseActivity

// The intro plays this long before the category buttons come in, one every BUTTON_STEP_MS.
private const val INTRO_MS = 1500L
private const val BUTTON_STEP_MS = 150L
private const val FADE_MS = 300L

/**
 * Posts the steps of an animation at their delays, and keeps them in pendingAnimCallbacks so that
 * fastForwardAnim can run at once those still waiting. A step runs only once.
 */
private fun schedule(activity: SessionTypePickerActivity, steps: List<Pair<Long, () -> Unit>>) {
    val handler = Handler(Looper.getMainLooper())
    val callbacks = ArrayList<Runnable>()
    for ((delay, step) in steps) {
        val runnable = object : Runnable {
            var done = false
            override fun run() {
                if (!done) {
                    done = true
                    step()
                }
            }
        }
        callbacks.add(runnable)
        handler.postDelayed(runnable, delay)
    }
    activity.pendingAnimHandler = handler
    activity.pendingAnimCallbacks = callbacks
}

private fun fade(view: View, from: Float, to: Float) {
    val anim = AlphaAnimation(from, to)
    anim.duration = FADE_MS
    if (SessionTypePickerActivity.USE_INTERPOLATOR) {
        anim.interpolator = AccelerateInterpolator()
    }
    view.startAnimation(anim)
}

/**
 * The category buttons come in one after another. The first time, the intro video plays first and
 * holds while the user chooses; Next plays it on to its end.
 */
fun startInitAnimation(activity: SessionTypePickerActivity, first: Boolean) {
    val binding = activity.mBinding
    val start = if (first) INTRO_MS else 0L
    if (first) {
        binding.videoview.start()
    }
    val steps = ArrayList<Pair<Long, () -> Unit>>()
    activity.btnCategories.forEachIndexed { i, button ->
        steps.add(Pair(start + i * BUTTON_STEP_MS) {
            button.visibility = View.VISIBLE
            button.isEnabled = true
            fade(button, 0f, 1f)
        })
    }
    steps.add(Pair(start + activity.btnCategories.size * BUTTON_STEP_MS) {
        if (first) {
            binding.videoview.pause()
        }
        activity.state = BaseActivity.STATE_WAIT
    })
    schedule(activity, steps)
}

/**
 * The tapped category is chosen, the buttons fade out as the video zooms in, and the time pickers
 * come in.
 */
fun startCategoryGoneAnimation(activity: SessionTypePickerActivity, view: View) {
    val binding = activity.mBinding
    activity.selectedCategory = arrayOf<View>(binding.btnSleep, binding.btnMeditate, binding.btnFocus).indexOf(view)
    for (button in activity.btnCategories) {
        button.isEnabled = false
        fade(button, 1f, 0f)
    }
    val zoom = ScaleAnimation(1.0f, 1.12f, 1.0f, 1.12f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    zoom.duration = FADE_MS
    zoom.fillAfter = true
    binding.videoview.startAnimation(zoom)
    schedule(activity, listOf(Pair(FADE_MS) {
        for (button in activity.btnCategories) {
            button.visibility = View.INVISIBLE
        }
        activity.showPickerAnimation()
    }))
}
