/*
 * Two lowercase reason constants, apart from the string field XOStatus.reason.
 */
package com.ralridex.yankeecandle.model

enum class XOStatusReasonEnum {
    deploying, unkown
}
