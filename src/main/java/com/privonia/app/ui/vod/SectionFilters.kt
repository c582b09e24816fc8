package com.privonia.app.ui.vod

/**
 * Filtros de sección. Género, país y año cuentan como filtros de servidor (ver [hasServerFilters]).
 */
data class SectionFilters(
    val sort: SectionSort = SectionSort.RECENTES,
    val reverse: Boolean = false,
    val genres: Set<String> = emptySet(),
    val countries: Set<String> = emptySet(),
    val year: String = "",
    // Rango de valoración 0–10.
    val scoreMin: Float = 0f,
    val scoreMax: Float = 10f,
    /** Plataformas de streaming seleccionadas. */
    val platforms: Set<String> = emptySet(),
) {
    /**
     * Score range, sort, reverse and platforms do not count here; an empty year string means no
     * year filter.
     */
    val hasServerFilters: Boolean get() = genres.isNotEmpty() || countries.isNotEmpty() || year.isNotEmpty()

    /** true si algún criterio distinto de los valores por defecto está activo. */
    val active: Boolean
        get() = hasServerFilters || scoreMin > 0f || scoreMax < 10f ||
            sort != SectionSort.RECENTES || reverse || platforms.isNotEmpty()
}
