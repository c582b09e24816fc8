package com.privonia.app.ui.home

/* Maps an item index to the key of the category at that index. */
@Suppress("unused", "UNUSED_PARAMETER")
class CategoryGridKey(
    internal val key: Function1<Pair<String, Boolean>, Any?>,
    internal val items: List<Pair<String, Boolean>>,
) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        // p0 must be a valid index into items, or IndexOutOfBoundsException is thrown.
        val item = items[p0]
        return key(item)
    }
}
