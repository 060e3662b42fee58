package com.ralridex.yankeecandle.extras

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun Activity.openWebsite(urlString: String) {
    val uri = Uri.parse(urlString)
    startActivity(Intent(Intent.ACTION_VIEW, uri))
}
