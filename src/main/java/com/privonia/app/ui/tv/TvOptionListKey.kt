/*
 * Turns an (index, item) key lambda into an index-only key function over items.
 */
package com.privonia.app.ui.tv

internal class TvOptionListKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
