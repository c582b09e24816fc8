package com.privonia.data.repository

import com.privonia.data.seed.VodSection
import kotlinx.serialization.Serializable

/**
 * Home guardada en caché: secciones, sección curada y banners.
 */
@Serializable
data class HomeCache(
    val sections: List<VodSection> = emptyList(),
    val curated: List<VodSection> = emptyList(),
    val hero: List<BannerItem> = emptyList()
)
