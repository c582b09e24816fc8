/*
 * Lazy list item holding the channel search field, which reads and writes the shared query state.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R

/** Search field at the top of the channel list; submitting hides the keyboard and focuses the channels. */
internal class SearchInputItem(
    val query: MutableState<String>,
    val keyboard: SoftwareKeyboardController?,
    val channelFocus: FocusRequester,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Arguments are positional: the current query, a change handler that writes the new text
        // back through setQuery, the placeholder label, the submit action, the modifier, then a dp
        // size and an sp size.
        TvSearchInput(
            getQuery(query),
            { setQuery(query, it) },
            stringResource(R.string.tv_search_channel),
            {
                // A null keyboard controller is skipped.
                keyboard?.hide()
                // runCatching drops any exception from requestFocus, such as when the channel
                // requester is not attached yet, so submitting does not crash the screen.
                itemScope.runCatching { channelFocus.requestFocus() }
            },
            Modifier.fillMaxWidth(),
            54.dp,
            17.sp,
        )
    }
}
