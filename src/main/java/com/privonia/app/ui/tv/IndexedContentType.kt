package com.privonia.app.ui.tv

/** Maps a list index to the content type of the item at that index. */
internal class IndexedContentType(
    private val contentTypeOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items. Otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
