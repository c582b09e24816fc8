/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.privonia.app.ui.tv

class TvLiveItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
