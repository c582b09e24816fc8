/*
 * Holds one banner entry's fields as plain strings, serializable with kotlinx.serialization.
 */
package com.privonia.data.repository

import kotlinx.serialization.Serializable

/**
 * Year and score stay strings, so this class applies no numeric validation.
 */
@Serializable
data class BannerItem(
    val contentId: String,
    val name: String,
    val alias: String,
    val year: String,
    val score: String,
    val tags: String,
    val description: String,
    val backdropUrl: String,
    val contentType: String,
)
