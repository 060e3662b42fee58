/*
 * Request body of four required strings; none of them may be null.
 */
package com.ralridex.yankeecandle.model

data class UserRequest(
    val username: String,
    val password: String,
    val firstName: String,
    val lastName: String
)
