/*
 * Turns an item-based content-type function into an index-based one by reading items[i].
 */
package com.privonia.app.ui.tv

private class TvMundoScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
