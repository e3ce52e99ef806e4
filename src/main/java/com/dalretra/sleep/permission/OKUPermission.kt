/*
 * with() wraps an activity, each setter stores one option and returns the same object, and check()
 * comes last since it reads them. check() first tests every permission against the held grants;
 * only when one is missing does it register a one-off launcher, launch the system request and sort
 * the result into granted and denied.
 */
package com.dalretra.sleep.permission

import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions through Android's own request. The listener hears of the grant at
 * once when all are already held; on a denial the denied message is shown first.
 */
class OKUPermission private constructor(private val activity: ComponentActivity) {

    companion object {
        fun with(activity: ComponentActivity): OKUPermission = OKUPermission(activity)
    }

    private var listener: PermissionListener? = null
    private var deniedMessage: String? = null
    private var permissions: Array<out String> = arrayOf()

    fun setPermissionListener(listener: PermissionListener): OKUPermission {
        this.listener = listener
        return this
    }

    fun setDeniedMessage(message: String): OKUPermission {
        deniedMessage = message
        return this
    }

    fun setPermissions(vararg permissions: String): OKUPermission {
        this.permissions = permissions
        return this
    }

    fun check() {
        // all() is true on an empty array, so with no permissions set the listener hears of a
        // grant at once.
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            listener?.onPermissionGranted()
            return
        }
        val registry = activity.activityResultRegistry
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        // launcher is lateinit because its own callback unregisters it, which a registration
        // without a lifecycle owner needs.
        launcher = registry.register("OKUPermission", ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher.unregister()
            // A permission absent from the result counts as denied too.
            val denied = ArrayList(permissions.filter { result[it] != true })
            if (denied.isEmpty()) {
                listener?.onPermissionGranted()
            } else {
                // The dialog cannot be cancelled, so the denial reaches the listener only through
                // its OK button.
                AlertDialog.Builder(activity)
                    .setMessage(deniedMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> listener?.onPermissionDenied(denied) }
                    .show()
            }
        }
        // The spread copies the Array<out String> into the Array<String> the launcher takes.
        launcher.launch(arrayOf(*permissions))
    }
}
