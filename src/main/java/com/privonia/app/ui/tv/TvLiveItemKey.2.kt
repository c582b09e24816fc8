/*
 * Adapts a two-argument key function into a lazy-list key lambda by looking up the channel at each
 * index.
 */
package com.privonia.app.ui.tv

internal class TvLiveItemKey(
    private val key: (Int, com.privonia.domain.model.Channel) -> Any,
    private val items: List<com.privonia.domain.model.Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
