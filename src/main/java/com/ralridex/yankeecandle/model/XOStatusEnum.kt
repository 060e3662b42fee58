/*
 * Two lowercase status constants; XOStatus still stores its status as a string.
 */
package com.ralridex.yankeecandle.model

enum class XOStatusEnum {
    offline, online
}
