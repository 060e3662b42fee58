/*
 * Two grant kinds, with lowercase names so each name reads as-is.
 */
package com.ralridex.yankeecandle.model

enum class GrantType {
    password,
    refresh_token
}
