// Stand-in for the Fabric crash reporting and analytics SDK, which no registry serves: it starts
// nothing and writes what it is given to the Android log.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {

    fun with(context: Context, vararg kits: Any) {
        kits.forEach { Log.i("Fabric", "started kit " + it.javaClass.simpleName) }
    }
}
