/*
 * Keeps a shared focused-item id in step with one recent item's focus changes.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.privonia.app.ui.home.RecentItem

import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class TvRecentRowFocusHandler(
    private val item: RecentItem,
    private val focusedId: MutableState<String?>,
) : Function1<FocusState, Unit> {

    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            focusedId.value = item.id
        } else if (focusedId.value == item.id) {
            // Cleared only while it still holds this item's id, so an id already written by
            // another item survives this item's blur.
            focusedId.value = null
        }
    }
}
