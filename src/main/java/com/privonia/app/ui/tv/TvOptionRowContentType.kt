/*
 * Always gives null as the content type, after indexing items.
 */
package com.privonia.app.ui.tv

class TvOptionRowContentType(
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
