/*
 * Adapts key to index lookups by applying it to items[index].
 */
package com.privonia.app.ui.phone

class ItemsKeyOfSecond(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
