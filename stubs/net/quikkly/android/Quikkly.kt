// Stand-in for the Quikkly label scanner SDK, which no registry serves; a camera is not rebuilt.
// Configuration is only recorded and logged.
package net.quikkly.android

import android.content.Context
import android.util.Log

object Quikkly {

    private var configured = false

    fun isConfigured(): Boolean = configured

    fun configureInstance(context: Context, blueprint: String, version: Int, minDots: Int) {
        configured = true
        Log.i("Quikkly", "configured with $blueprint")
    }
}
