/*
 * Suspends while loading the hero, catching and discarding any thrown exception.
 */
package com.privonia.data.repository

suspend fun VodCatalog.loadHeroQuietly() {
    runCatching { loadHero() }
}
