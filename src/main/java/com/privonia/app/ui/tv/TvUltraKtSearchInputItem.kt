/*
 * Renders the search field as one lazy-list item. Typing writes each new text straight into the
 * query state. The search action hides the software keyboard and then asks channelFocus for focus.
 * If that request throws, the exception is caught and dropped.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R

internal class TvUltraKtSearchInputItem(
    internal val query: MutableState<String>,
    internal val keyboard: SoftwareKeyboardController?,
    internal val channelFocus: FocusRequester
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        val value = query.value
        val placeholder = stringResource(R.string.tv_search_channel)
        // Remembered per query state, so recompositions pass the same change lambda instead of a
        // new one.
        val onQueryChange: (String) -> Unit = remember(query) { { query.value = it } }
        val onSearch: () -> Unit = remember(keyboard, itemScope) {
            {
                // When keyboard is null, hiding is skipped, but the focus request below still
                // runs.
                keyboard?.hide()
                // The requester may not be attached yet; such a failure is ignored.
                runCatching { channelFocus.requestFocus() }
            }
        }
        TvSearchInput(value, onQueryChange, placeholder, onSearch, Modifier.fillMaxWidth(), 54.dp, 17.sp)
    }
}
