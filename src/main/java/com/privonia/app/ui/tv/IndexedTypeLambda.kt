package com.privonia.app.ui.tv

import kotlin.jvm.internal.Lambda

/** Content type for every item is null; the item is still read to check the index. */
class IndexedTypeLambda(val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        // A single null type means every item counts as the same kind for reuse.
        return null
    }
}
