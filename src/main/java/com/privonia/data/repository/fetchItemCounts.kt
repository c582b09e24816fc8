/*
 * Looks up one item's subscribe and love counts keyed by content id; failed requests, missing
 * assetData or errors give null.
 */
package com.privonia.data.repository

import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem

internal suspend fun fetchItemCounts(
    item: VodItem
): Pair<String, Pair<Int, Int>>? =
    runCatching {
        val ct = item.contentType.ifBlank { "2" }
        val resp = SlbApi.getItemData(item.contentId, ct)
        val ad   = resp.optJSONObject("assetData") ?: return null
        // Counts that aren't numeric become 0.
        val sub  = ad.optString("subscribeNum", "0").toIntOrNull() ?: 0
        val love = ad.optString("loveCount",    "0").toIntOrNull() ?: 0
        item.contentId to (sub to love)
    }.getOrNull()
