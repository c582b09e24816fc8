package com.privonia.app.ui.tv

internal class TvFavoritesItemType(private val items: List<com.privonia.domain.model.Channel>) :
        kotlin.jvm.internal.Lambda<kotlin.Any?>(1),
        (kotlin.Int) -> kotlin.Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(i: kotlin.Int): kotlin.Any? {
        // Read kept so an out-of-range index still throws.
        this@TvFavoritesItemType.items.get(i)
        // Null puts every favorite under one shared content type.
        return null
    }
}
