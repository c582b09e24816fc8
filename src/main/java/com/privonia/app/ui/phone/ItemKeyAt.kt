/*
 * Maps a list index to the key computed for the item there.
 */
package com.privonia.app.ui.phone

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? = key(items[p1])
}
