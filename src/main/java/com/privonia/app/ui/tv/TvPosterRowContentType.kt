package com.privonia.app.ui.tv

import com.privonia.data.seed.VodItem

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a row index to the content type of the item at that index.
internal class TvPosterRowContentType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
