package com.privonia.app.ui.phone

// Maps an item index to the key of that item.
class ChannelKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?
{
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int) = key(items[index])
}
