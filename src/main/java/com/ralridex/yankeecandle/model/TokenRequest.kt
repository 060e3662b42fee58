/*
 * Token request body where only grantType is required, the other fields default to null, and two
 * keys are snake_case.
 */
package com.ralridex.yankeecandle.model

import com.google.gson.annotations.SerializedName

data class TokenRequest(
    @SerializedName(value = "grant_type")
    val grantType: String,
    val username: String? = null,
    val password: String? = null,
    @SerializedName(value = "refresh_token")
    val refreshToken: String? = null
)
