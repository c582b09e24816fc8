package com.privonia.app.ui.home

/* Maps an item index to the content type of the category at that index. */
@Suppress("unused", "UNUSED_PARAMETER")
class CategoryGridContentType(
    internal val contentType: Function1<Pair<String, Boolean>, Any?>,
    internal val items: List<Pair<String, Boolean>>,
) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        // As in CategoryGridKey, p0 must be a valid index into items.
        val item = items[p0]
        return contentType(item)
    }
}
