/*
 * Binds one recent item to an open listener, so calling it passes that stored item to onOpen.
 */
package com.privonia.app.ui.tv

import com.privonia.app.ui.home.RecentItem

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class TvRecentRowOpenCallback(
    private val onOpen: (RecentItem) -> Unit,
    private val item: RecentItem,
) : Function0<Unit> {

    override fun invoke() {
        onOpen(item)
    }
}
