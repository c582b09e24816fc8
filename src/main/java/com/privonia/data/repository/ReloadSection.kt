package com.privonia.data.repository

/**
 * Vuelve a barrer la columna completa y mezcla el resultado con lo ya cargado. Los errores se ignoran.
 */
internal suspend fun reloadSection(catalog: VodCatalog, columnId: Int) {
    // This swallows any failure from the sweep or the merge, so a failed sweep leaves loaded items
    // untouched.
    runCatching {
        val items = catalog.sweepColumn(columnId)
        catalog.mergeNewest(columnId, items)
    }
}
