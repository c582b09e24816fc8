package com.privonia.app.ui.tv

import com.privonia.app.ui.home.RecentItem

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a row index to the key of the item at that index.
internal class TvRecentRowItemKey(
    private val key: (RecentItem) -> Any?,
    private val items: List<RecentItem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
