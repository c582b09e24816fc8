/*
 * Fetches counts for at most the first 36 items concurrently on IO; failed lookups stay null,
 * keeping input order.
 */
package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun fetchMissingCounts(
    scope: CoroutineScope,
    missing: List<VodItem>
): List<Pair<String, Pair<Int, Int>>?> =
    missing.take(36).map { item ->
        scope.async(Dispatchers.IO) { fetchItemCounts(item) }
    }.awaitAll()
