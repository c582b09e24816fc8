package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

/* Opens the detail screen for the poster's VOD item. */
@Suppress("unused", "UNUSED_PARAMETER")
internal class VodDetailClick(
    internal val onVodDetail: (String) -> Unit,
    internal val item: VodItem,
) : Function0<Unit> {
    override fun invoke() {
        performClick()
    }

    /**
     * onVodDetail gets only the item's contentId, not the VodItem itself.
     */
    fun performClick() {
        onVodDetail(item.contentId)
    }
}
