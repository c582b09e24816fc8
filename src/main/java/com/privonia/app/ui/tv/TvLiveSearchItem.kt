/*
 * Lazy-list item that holds the channel search field. Typing writes the shared query state, and
 * confirming the search hides the soft keyboard and moves focus to the channel requester.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TvLiveSearchItem(
    private val query: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val channelFocus: FocusRequester,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(thisItem: LazyItemScope) {
        TvChannelSearchField(
            query = query.value,
            onQueryChange = remember(query) { { query.value = it } },
            onSearch = remember(keyboard, thisItem) { { onSearchConfirmed(keyboard, thisItem, channelFocus) } },
        )
    }
    private fun onSearchConfirmed(
        keyboard: SoftwareKeyboardController?,
        thisItem: LazyItemScope,
        channelFocus: FocusRequester,
    ) {
        // A null keyboard controller skips hiding, but focus still moves.
        keyboard?.hide()
        // runCatching keeps a failed focus request from throwing out of the search callback.
        thisItem.runCatching { channelFocus.requestFocus() }
    }
}
