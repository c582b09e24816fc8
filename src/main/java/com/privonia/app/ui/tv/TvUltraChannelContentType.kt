/*
 * Turns a list index into the content type of the item at that index.
 */
package com.privonia.app.ui.tv

internal class TvUltraChannelContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
