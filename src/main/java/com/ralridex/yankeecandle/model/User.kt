/*
 * Holds a user record; every field is nullable, so keys missing from the JSON leave null, and id
 * is read from "_id".
 */
package com.ralridex.yankeecandle.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName(value = "_id")
    val id: String?,
    val username: String?,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val status: String?,
    val roles: Array<String>?,
    val metaTags: Array<String>?,
    val createdAt: String?,
    val modifiedAt: String?
)
