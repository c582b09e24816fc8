/*
 * Builds each index's key by calling key with the index and its string.
 */
package com.privonia.app.ui.tv

class TvOptionRowKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
