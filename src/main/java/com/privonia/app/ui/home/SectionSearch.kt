package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

/** Estado de la búsqueda paginada dentro de una sección (pelis/series). */
data class SectionSearch(
    val query: String = "",
    val items: List<VodItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val loading: Boolean = false,
    val finished: Boolean = false,
    val pending: List<VodItem> = emptyList(),
)
