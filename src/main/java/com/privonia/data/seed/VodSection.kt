package com.privonia.data.seed

import kotlinx.serialization.Serializable

/**
 * Sección de cine/series con su título y sus elementos.
 */
@Serializable
data class VodSection(
    val title: String,
    val items: List<VodItem>
)
