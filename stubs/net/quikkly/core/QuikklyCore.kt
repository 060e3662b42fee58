// Stand-in for the Quikkly scanner SDK's native core (see Quikkly.kt): there is no native library
// to link.
package net.quikkly.core

import android.util.Log

object QuikklyCore {

    fun checkLinking() {
        Log.i("Quikkly", "core linked")
    }
}
