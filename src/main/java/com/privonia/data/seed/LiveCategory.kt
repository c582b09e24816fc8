package com.privonia.data.seed

import kotlinx.serialization.Serializable

/** Categoría de canales en vivo de una semilla (live_seed, ultra_seed, mundo_seed …). */
@Serializable
data class LiveCategory(
    val id: Long,
    val name: String,
    val items: List<SeedChannel> = emptyList()
)
