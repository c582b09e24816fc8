/*
 * Turns an item-based key function into an index-based one by reading items[i] first.
 */
package com.privonia.app.ui.tv

private class TvMundoScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
