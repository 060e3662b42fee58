// Stand-in for Answers (Fabric's analytics), which no registry serves: each event it is given is
// written to the Android log under the tag "Answers".
package com.crashlytics.android.answers

import android.util.Log

class Answers {

    init {
        instance = this
    }

    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "custom event: ${event.name} ${event.attributes}")
    }

    fun logShare(event: ShareEvent) {
        Log.i("Answers", "share event: ${event.attributes}")
    }

    companion object {

        private lateinit var instance: Answers

        fun getInstance(): Answers = instance
    }
}

class CustomEvent(val name: String) {

    val attributes = LinkedHashMap<String, Any>()

    fun putCustomAttribute(key: String, value: String): CustomEvent = apply { attributes[key] = value }

    fun putCustomAttribute(key: String, value: Number): CustomEvent = apply { attributes[key] = value }
}

class ShareEvent {

    val attributes = LinkedHashMap<String, String>()

    fun putContentName(name: String): ShareEvent = apply { attributes["contentName"] = name }

    fun putContentId(id: String): ShareEvent = apply { attributes["contentId"] = id }
}
