/*
 * Turns a per-item key function into an index lookup; out-of-range indexes throw.
 */
package com.privonia.app.ui.tv

class TvLiveItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
