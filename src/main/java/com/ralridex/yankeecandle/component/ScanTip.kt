package com.ralridex.yankeecandle.component

import com.ralridex.yankeecandle.R

/**
 * Scanning tips with the second from which each may show. DARK shows at once, from the light
 * sensor.
 */
enum class ScanTip(val minTimeElapsed: Int, val imageResId: Int, val stringResId: Int) {
    DEFAULT(0, R.drawable.tip_glare, R.string.tip_glare),
    POSITION(10, R.drawable.tip_position, R.string.tip_position),
    ROTATE(20, R.drawable.tip_rotate, R.string.tip_rotate),
    DARK(0, R.drawable.tip_dark, R.string.tip_dark)
}
