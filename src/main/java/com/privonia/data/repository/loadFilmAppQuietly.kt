/*
 * Runs loadFilmApp, discarding any exception so callers never see failures.
 */
package com.privonia.data.repository

fun VodCatalog.loadFilmAppQuietly() {
    runCatching { loadFilmApp() }
}
