// Stand-in for the video cache proxy, which no registry serves: it caches nothing and hands the
// url on.
package com.danikula.videocache

import android.content.Context

class HttpProxyCacheServer(context: Context) {

    fun getProxyUrl(url: String?): String? = url
}
