/*
 * Adapts an (index, item) key function into a key lookup that takes only an index into items.
 */
package com.privonia.app.ui.tv

class TvUltraKtItemsIndexedKey(
    internal val key: (Int, Any?) -> Any?,
    internal val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
