/*
 * Holds token fields; only expiresIn is non-nullable, so it never reads null.
 */
package com.ralridex.yankeecandle.model

data class Token(
    val accessToken: String?,
    val tokenType: String?,
    val refreshToken: String?,
    val expiresIn: Long
)
