// Stand-in for Intercom's user registration (see Intercom.kt).
package io.intercom.android.sdk.identity

class Registration private constructor() {

    var userId: String? = null
        private set

    fun withUserId(userId: String): Registration = apply { this.userId = userId }

    companion object {

        fun create(): Registration = Registration()
    }
}
