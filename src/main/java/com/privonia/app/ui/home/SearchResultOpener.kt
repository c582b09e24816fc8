/*
 * A no-argument callback that, when invoked, passes the bound item's contentId to onVodDetail.
 */
package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

private class SearchResultOpener(
    private val onVodDetail: (String) -> Unit,
    private val item: VodItem,
) : () -> Unit {

    override operator fun invoke() {
        onVodDetail(item.contentId)
    }

}
