/*
 * Returns page 1 of a column's catalog search for a platform, keeping only the result pair's item
 * list.
 */
package com.privonia.data.repository

import com.privonia.data.seed.VodItem

internal suspend fun platformTopItems(
    catalog: VodCatalog,
    columnId: Int,
    platform: String
): List<VodItem> {
    return catalog.search(columnId, platform, 1).first
}
