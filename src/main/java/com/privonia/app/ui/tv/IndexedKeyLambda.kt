package com.privonia.app.ui.tv

import kotlin.jvm.internal.Lambda

/** Maps a list index to the item key produced by [key]. */
class IndexedKeyLambda(val key: (Int, Any?) -> Any, val items: List<Any?>) : Lambda<Any>(1), (Int) -> Any {

    override fun invoke(index: Int): Any {
        // The index must lie within items; an out-of-range index throws.
        return key(index, items[index])
    }
}
