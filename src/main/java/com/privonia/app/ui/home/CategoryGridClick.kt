package com.privonia.app.ui.home

/* Opens the category in the live or the VOD section, depending on isLive. */
@Suppress("unused", "UNUSED_PARAMETER")
internal class CategoryGridClick(
    internal val isLive: Boolean,
    internal val onLiveCategory: (String) -> Unit,
    internal val name: String,
    internal val onVodCategory: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        performClick()
    }

    /**
     * The name is fixed at construction, so each tile's click reports its own category.
     */
    fun performClick() {
        if (isLive) onLiveCategory(name) else onVodCategory(name)
    }
}
