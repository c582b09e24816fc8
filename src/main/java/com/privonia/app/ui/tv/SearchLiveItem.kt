/*
 * Shows the live channels matched by a search as one horizontal row inside the search results
 * grid, where it is called as the content of a grid item.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.privonia.app.R
import com.privonia.domain.model.Channel

/** Fila de canales en directo dentro de los resultados de búsqueda (máx. 40). */
internal class SearchLiveItem(
    private val channels: List<Channel>,
    private val onOpenChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Box(
            Modifier.bleedStart(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The title counts every matched channel, but the row only shows the first 40. For
            // example, 55 matches gives a count of 55 over 40 cards. Both focus targets are null,
            // so this row never claims initial focus. The load-more requester is remembered, and
            // tapping a card passes its channel id to the callback.
            TvLiveRow(
                title = stringResource(R.string.tv_live_count, channels.size),
                channels = channels.take(40),
                focusFirst = null,
                focusMore = null,
                loadMore = remember { FocusRequester() },
                progressFor = { },
                onOpen = { onOpenChannel(it.id) },
                vertical = false,
            )
        }
    }
}
