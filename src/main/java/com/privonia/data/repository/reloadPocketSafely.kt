/*
 * Reloads the catalog's pocket, discarding any exception the reload throws.
 */
package com.privonia.data.repository

internal suspend fun reloadPocketSafely(catalog: VodCatalog) {
    runCatching { catalog.reloadPocket() }
}
