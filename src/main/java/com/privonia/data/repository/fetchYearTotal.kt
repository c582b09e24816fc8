/*
 * Reads the year's totalSize from a page-1 request; any failure returns 0.
 */
package com.privonia.data.repository

import com.privonia.data.api.SlbApi

internal suspend fun fetchYearTotal(columnId: Int, y: String): Int = runCatching {
    val root = SlbApi.filterByContent(columnId, 1, 1, year = y)
    root.optInt("totalSize", 0)
}.getOrDefault(0)
