package com.privonia.data.repository

/**
 * Suspends until heroReady is true, polling every 500 ms, with no time limit.
 */
suspend fun VodCatalog.loadTopsAndCountries() {
    // Esperar a que el cinerama esté listo
    while (!heroReady.value) kotlinx.coroutines.delay(500)
    // Pausa antes de cargar los tops de plataformas
    kotlinx.coroutines.delay(3000)
    runCatching { loadPlatformTops() }
    // Pausa antes de descubrir países
    kotlinx.coroutines.delay(3000)
    // Wrapped separately so a platform-tops failure still lets countries load.
    runCatching { discoverCountries() }
}
