/*
 * Maps a lazy-list index to the key of the item there.
 */
package com.privonia.app.ui.tv

private class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
