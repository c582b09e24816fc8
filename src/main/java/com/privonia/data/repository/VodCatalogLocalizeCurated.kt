package com.privonia.data.repository

import android.util.Log
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Reemplaza cada tarjeta de las filas de Netflix y Disney por su ficha en español y quita las que no
 * tienen ninguna. Al final se descartan todas las filas con menos de 4 ítems.
 */
internal suspend fun CoroutineScope.localizeCuratedRails(
    rails: List<VodSection>,
    catalog: VodCatalog
): List<VodSection> {
    // Limita las consultas concurrentes a 4 permisos.
    val sem = Semaphore(permits = 4)
    // Rails whose titles contain neither "Netflix" nor "Disney" pass through unchanged, but they
    // still go through the final size filter.
    return rails.map { rail ->
        if ("Netflix" !in rail.title && "Disney" !in rail.title) return@map rail
        // Lookups run in parallel, yet awaitAll keeps the original card order, and a null result
        // drops that card.
        val localized = rail.items.map { item ->
            async(Dispatchers.IO) { catalog.localizeItem(sem, item) }
        }.awaitAll()
        dedupeSection(rail, localized)
    }.filter { it.items.size >= 4 }
}

/**
 * distinctBy keeps the first occurrence, so rail order decides which duplicate survives.
 */
private fun dedupeSection(rail: VodSection, localized: List<VodItem?>): VodSection {
    // Dos tarjetas curadas pueden mapear a la misma ficha española; se deja una.
    val items = localized.filterNotNull().distinctBy { it.contentId }
    Log.i("RangerStream", "fila '${rail.title}': ${items.size}/${rail.items.size} con audio en español")
    return rail.copy(items = items)
}
