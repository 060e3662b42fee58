/*
 * Pairs two XOStatus entries, each read from the capitalized JSON key in its annotation.
 */
package com.ralridex.yankeecandle.model

import com.google.gson.annotations.SerializedName

class XOStatusServices(
    @SerializedName("SmartLabels")
    val smartLabelsStatus: XOStatus?, 
    @SerializedName("YankeeCandleVideoLabels")
    val yankeeCandleLabelsStatus: XOStatus?
)
