/*
 * Loads curated content, ignoring any failure, then saves the home cache regardless.
 */
package com.privonia.data.repository

suspend fun VodCatalog.loadCuratedAndSaveHomeCache() {
    runCatching { loadCurated() }
    saveHomeCache()
}
