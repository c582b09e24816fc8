/*
 * Value holder with three required fields; equality compares all three.
 */
package com.privonia.domain.model

data class PlaySession(
    val contentAuth: String,
    val rangerId: String,
    val expiredEpochSec: Long,
)
