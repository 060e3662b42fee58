/*
 * Holds a label's id and media URLs; Gson fills id from the "_id" key.
 */
package com.ralridex.yankeecandle.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Label(
    @SerializedName("_id")
    val id: String?,
    val videoUrl: String?,
    val imageUrl: String?,
    val tagUrl: String?,
    val taggedImageUrl: String?
) : Serializable
