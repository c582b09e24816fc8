/*
 * Wraps a detail-open callback so that invoking it passes the item's contentId.
 */
package com.privonia.app.ui.phone

import com.privonia.data.seed.VodItem

internal class OpenDetailAction(
    private val onOpenDetail: (String) -> Unit,
    private val rel: VodItem,
) : () -> Unit {
    override operator fun invoke() = onOpenDetail(rel.contentId)
}
