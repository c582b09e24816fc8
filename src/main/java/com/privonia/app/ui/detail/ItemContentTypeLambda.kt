/*
 * Maps a list index to the content type of the item stored there.
 */
package com.privonia.app.ui.detail

private class ItemContentTypeLambda(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
