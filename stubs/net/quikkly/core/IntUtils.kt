// Stand-in for the Quikkly scanner SDK's number helper (see Quikkly.kt): a tag's number written
// in base 36, with digits 0-9 and a-z.
package net.quikkly.core

import java.math.BigInteger

object IntUtils {

    fun bigIntegerAsAlphanumeric(value: BigInteger?): String = value?.toString(36).orEmpty()
}
