package com.ralridex.yankeecandle.component

import android.content.Context
import android.widget.MediaController

/**
 * A MediaController that stays on screen: hide() does nothing, only realHide() hides it.
 */
class YCMediaController(context: Context) : MediaController(context) {

    override fun hide() {
    }

    fun realShow() {
        show()
    }

    fun realHide() {
        super.hide()
    }
}
