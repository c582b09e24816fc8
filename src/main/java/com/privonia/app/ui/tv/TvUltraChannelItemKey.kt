/*
 * Turns a list index into the key of the item at that index.
 */
package com.privonia.app.ui.tv

internal class TvUltraChannelItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
