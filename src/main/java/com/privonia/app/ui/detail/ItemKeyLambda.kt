/*
 * Maps a list index to the key that the key function returns for that item.
 */
package com.privonia.app.ui.detail

private class ItemKeyLambda(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
