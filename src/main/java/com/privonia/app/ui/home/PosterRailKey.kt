package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

/* Maps an item index to the key of the poster at that index. */
@Suppress("unused", "UNUSED_PARAMETER")
class PosterRailKey(
    internal val key: Function1<VodItem, Any?>,
    internal val items: List<VodItem>,
) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        // p0 must be a valid index, otherwise items[p0] throws.
        val item = items[p0]
        return key(item)
    }
}
