package com.ralridex.yankeecandle.extras

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun openWebsite(activity: Activity, urlString: String) {
    val uri = Uri.parse(urlString)
    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
