package com.dalretra.sleep.activities.base

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dalretra.sleep.SLEEPApp

import java.io.File

open class BaseActivity : AppCompatActivity() {

    companion object {
        const val STATE_INIT = 0
        const val STATE_WAIT = 1
        const val STATE_CATE_GONE = 2
    }

    val app: SLEEPApp
        get() = application as SLEEPApp

    // Gives every text under root the app's font.
    fun setFont(root: View) {
        val font = Typeface.createFromAsset(assets, "SofiaProLight.otf")
        if (root is TextView) {
            root.typeface = font
        } else if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                setFont(root.getChildAt(i))
            }
        }
    }

    // A video of the expansion file, which the store delivers to the app's folder, /Android/data/<package>.
    fun getVideoPath(name: String): String {
        return File(getExternalFilesDir(null), name).path
    }

    fun showInformDialog(message: String, onOk: Runnable) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk.run() }
            .show()
    }
}
