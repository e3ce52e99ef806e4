/*
 * Holds artwork colours and a size, and builds coverUrl by putting width and height into the url
 * template.
 */
package com.dalretra.sleep.models

import android.graphics.Color

class SleepArtwork {
    var backgroundColor: Color? = null
    var textColor1: Color? = null
    var textColor2: Color? = null
    var textColor3: Color? = null
    var textColor4: Color? = null
    var width : Int = 800
    var height : Int = 800
    /**
     * With the default 800 by 800 size, "{w}x{h}" becomes "800x800". Reading this before url is
     * set throws.
     */
    var coverUrl: String = ""
    get() = url.replace("{w}", width.toString()).replace("{h}", height.toString())
    lateinit var url: String
}
