/*
 * Maps a list index to the content type of the item at that position.
 */
package com.privonia.app.ui.phone

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
