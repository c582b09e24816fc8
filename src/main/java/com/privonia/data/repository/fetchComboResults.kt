/*
 * Requests one filtered page and pairs its parsed assets with the reported total; any exception
 * yields null.
 */
package com.privonia.data.repository

import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem

/** Fetches assetList + totalSize for one (genre, country, year) combo page. */
internal suspend fun fetchComboResults(
    columnId: Int, page: Int,
    g: String?, y: String?, c: String?,
    catalog: VodCatalog
): Pair<List<VodItem>, Long>? = runCatching {
    val root  = SlbApi.filterByContent(columnId, page, genre = g, year = y, country = c)
    val items = catalog.parseAssets(root.optJSONArray("assetList"))
    // A missing totalSize becomes -1, which fetchComboPage leaves out of its sum.
    val total = root.optInt("totalSize", -1).toLong()
    items to total
}.getOrNull()
