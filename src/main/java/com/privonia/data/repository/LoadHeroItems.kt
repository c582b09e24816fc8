package com.privonia.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resuelve en paralelo el [BannerItem] de cada título del hero (sin repetidos, como mucho 10).
 */
internal suspend fun CoroutineScope.loadHeroItems(
    contentIds: ArrayList<String>,
    catalog: VodCatalog,
): List<BannerItem> = contentIds
    .distinct()
    .take(10)
    .map { id -> async(Dispatchers.IO) { catalog.bannerOf(id) } }
    .awaitAll()
    .filterNotNull()
