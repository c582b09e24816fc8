/*
 * Click handler that opens a detail view by passing the captured item's contentId to onVodDetail.
 */
package com.privonia.app.ui.phone

import com.privonia.data.seed.VodItem

/**
 * Lambda local: onVodDetail(item.contentId)
 */
internal class VodDetailClick(
    private val onVodDetail: (String) -> Unit,
    private val item: VodItem,
) : () -> Unit {

    override fun invoke(): Unit = onVodDetail(
        item.contentId,
    )
}
