/*
 * Reloads through reloadLaMovie, catching and discarding any exception it throws.
 */
package com.privonia.data.repository

fun VodCatalog.reloadLaMovieQuietly() {
    runCatching { reloadLaMovie() }
}
