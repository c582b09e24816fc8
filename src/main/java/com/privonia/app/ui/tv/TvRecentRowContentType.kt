package com.privonia.app.ui.tv

import com.privonia.app.ui.home.RecentItem

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a row index to the content type of the item at that index.
internal class TvRecentRowContentType(
    private val contentType: (RecentItem) -> Any?,
    private val items: List<RecentItem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside items throws before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
