/*
 * Builds the lazy-list key for index i by passing i and the channel at i to the wrapped key
 * function.
 */
package com.privonia.app.ui.tv

internal class TvFavoritesItemKey(
        private val key: (kotlin.Int, kotlin.Any) -> kotlin.Any,
        private val items: List<com.privonia.domain.model.Channel>
) : kotlin.jvm.internal.Lambda<kotlin.Any>(1), (kotlin.Int) -> kotlin.Any {
    override fun invoke(i: kotlin.Int): kotlin.Any =
            this@TvFavoritesItemKey.key.invoke(i, this@TvFavoritesItemKey.items.get(i))
}
