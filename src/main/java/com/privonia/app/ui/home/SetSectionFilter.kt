package com.privonia.app.ui.home

import com.privonia.app.ui.vod.SectionFilters
import com.privonia.app.ui.vod.SectionSort

/** Aplica el nuevo estado de filtros + orden a una sección: re-pide la página si
 *  el estado viejo o el nuevo tiene filtros de servidor y, si piden orden por
 *  populares o vistos, carga los conteos. */
internal suspend fun HomeViewModel.setSectionFilter(old: SectionFilters, f: SectionFilters, title: String) {
    // Checking the old state too means clearing every server filter still reloads the unfiltered
    // page.
    if (old.hasServerFilters || f.hasServerFilters) {
        // Genres and countries go as one comma-joined string, e.g. ["a","b"] becomes "a,b".
        vodCatalog.loadFiltered(
            title,
            f.genres.joinToString(","),
            f.year,
            f.countries.joinToString(","),
        )
    }
    // Los órdenes por populares o vistos necesitan los conteos.
    if (f.sort == SectionSort.POPULARES || f.sort == SectionSort.VISTOS) {
        // Runs after any reload, so both steps finish before returning.
        vodCatalog.enrichCounts(title)
    }
}
