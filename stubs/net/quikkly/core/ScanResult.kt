// Stand-in for the Quikkly scanner SDK's results (see Quikkly.kt): what the camera side hands to
// ScanActivity.onScanResult.
package net.quikkly.core

import java.math.BigInteger

class ScanResult(@JvmField val statusCode: Int, @JvmField val tags: Array<Tag?>?)

class Tag(@JvmField val data: BigInteger?)
