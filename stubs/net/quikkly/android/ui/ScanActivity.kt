// Stand-in for the Quikkly scanner SDK's camera screen (see Quikkly.kt). There is no camera: the
// camera side, whoever plays it, calls onScanResult with each frame's result.
package net.quikkly.android.ui

import android.app.Activity

import net.quikkly.core.ScanResult

open class ScanActivity : Activity() {

    open fun onScanResult(result: ScanResult?) {
    }
}
