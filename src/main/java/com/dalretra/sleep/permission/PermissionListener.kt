/*
 * Callbacks for one check; a denial lists only permissions not granted.
 */
package com.dalretra.sleep.permission

interface PermissionListener {
    fun onPermissionGranted()

    fun onPermissionDenied(permissions: ArrayList<String>)
}
