/*
 * Binds one recent item to a focus listener, so calling it passes that stored item to onFocused.
 */
package com.privonia.app.ui.tv

import com.privonia.app.ui.home.RecentItem

import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class TvRecentRowFocusCallback(
    private val onFocused: (RecentItem) -> Unit,
    private val item: RecentItem,
) : Function0<Unit> {

    override fun invoke() {
        onFocused(item)
    }
}
