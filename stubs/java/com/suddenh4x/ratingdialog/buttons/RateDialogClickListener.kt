package com.suddenh4x.ratingdialog.buttons

/**
 * Part of the stand-in for the rating-dialog library (not served by any registry): told when its
 * button is pressed.
 */
interface RateDialogClickListener {
    fun onClick()
}
