package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Busca la versión en español de [item] con un permiso de [gate] para limitar las consultas
 * simultáneas. Si la búsqueda lanza una excepción, devuelve null.
 */
internal suspend fun VodCatalog.localizeItem(gate: Semaphore, item: VodItem): VodItem? = try {
    // The permit is released whether spanishVersion returns or throws, so a failed lookup never
    // keeps a slot.
    gate.withPermit { spanishVersion(item) }
} catch (e: Exception) {
    null
}
