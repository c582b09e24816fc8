/*
 * Calls loadLaMovie and drops the Result, so errors vanish silently.
 */
package com.privonia.data.repository

fun VodCatalog.loadLaMovieQuietly() {
    runCatching { loadLaMovie() }
}
