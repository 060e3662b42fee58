// Stand-in for Crashlytics, which no registry serves: writes what it is given to the Android log.
package com.crashlytics.android

import android.util.Log

class Crashlytics {

    companion object {

        fun setUserIdentifier(identifier: String) {
            Log.i("Crashlytics", "user identifier: $identifier")
        }
    }
}
