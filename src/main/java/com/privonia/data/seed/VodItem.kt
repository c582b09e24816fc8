/*
 * Holds one catalog entry decoded by kotlinx.serialization, mapping JSON keys such as desc, poster
 * and stream onto longer property names. Absent keys fall back to empty text, zero or null.
 */
package com.privonia.data.seed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodItem(
    val contentId: String,
    val name: String,
    val score: String = "",
    @SerialName("desc") val description: String = "",
    @SerialName("poster") val posterUrl: String? = null,
    @SerialName("backdrop") val backdropUrl: String? = null,
    val tags: String = "",
    val actors: String = "",
    val director: String = "",
    val duration: String = "",
    val year: String = "",
    @SerialName("type") val contentType: String = "",
    val updateTime: String = "",
    val countryRaw: String = "",
    val subscribeNum: Int = 0,
    val loveCount: Int = 0,
    val alias: String = "",
    val programType: String = "",
    @SerialName("stream") val streamUrl: String = ""
) {
    /**
     * Accepts a comma decimal separator, so "7,5" gives 7.5f; blank or unparsable scores give 0f.
     */
    val scoreValue: Float
        get() = score.replace(',', '.').toFloatOrNull() ?: 0f
}
