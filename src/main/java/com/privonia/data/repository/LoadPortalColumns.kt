package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Carga las columnas del portal en paralelo; las que fallan quedan como null.
 */
internal suspend fun CoroutineScope.loadPortalColumns(
    wanted: List<Col>,
    catalog: VodCatalog,
): List<Pair<List<VodItem>, PagingState>?> = wanted
    .map { col -> async(Dispatchers.IO) { catalog.filterPortalColumn(col) } }
    .awaitAll()
