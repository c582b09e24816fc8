/*
 * Function object that forwards a recent item to removeRecent on its held receiver.
 */
package com.privonia.app.ui.phone

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem

/**
 * Referencia local: viewModel::removeRecent
 */
internal class RemoveRecentRef(
    private val receiver: Any,
) : Function1<RecentItem, Unit> {

    /**
     * The receiver must be a HomeViewModel; it is cast on every call, and any other type throws
     * ClassCastException.
     */
    override fun invoke(p1: RecentItem) {
        (receiver as HomeViewModel).removeRecent(p1)
    }
}
