package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

/* Maps an item index to the content type of the poster at that index. */
@Suppress("unused", "UNUSED_PARAMETER")
class PosterRailContentType(
    internal val contentType: Function1<VodItem, Any?>,
    internal val items: List<VodItem>,
) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        // The lookup is per item, so contentType sees the VodItem rather than its index.
        val item = items[p0]
        return contentType(item)
    }
}
