package com.privonia.app.ui.tv

/** Maps a list index to the key of the item at that index. */
internal class IndexedKey(
    private val keyOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. Otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
