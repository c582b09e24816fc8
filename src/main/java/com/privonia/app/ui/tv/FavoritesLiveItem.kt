/*
 * Shows the live favourite channels as a titled, horizontally scrolling row, one
 * FavoriteLiveContent card per channel. The caller keeps the channel list in a Compose State and
 * passes in a shared first-focus requester and an open callback. The instance is called like a
 * function from a lazy list item.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.R
import com.privonia.app.ui.theme.XtText
import com.privonia.domain.model.Channel

/** Canales en directo de Favoritos (fila horizontal). */
internal class FavoritesLiveItem(
    private val liveState: State<List<Channel>>,
    private val firstFocus: FocusRequester,
    private val onOpenChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Stacks the heading above the row with 10 dp between them, both aligned to the start
        // edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.tv_channels),
                modifier = Modifier.padding(start = 24.dp),
                color = XtText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The 24 dp horizontal content padding matches the heading's 24 dp start inset, so the
            // first card lines up under the title.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The state is read inside the row's content lambda, so the row rebuilds its items
                // whenever the list is replaced.
                val list = liveState.value
                // Channel ids are the item keys and must be unique, because Compose rejects
                // duplicate keys. Every card gets the same firstFocus requester and callback, and
                // the index is ignored.
                itemsIndexed(list, key = { _, c -> c.id }) { _, ch ->
                    FavoriteLiveContent(ch, firstFocus, onOpenChannel)
                }
            }
        }
    }
}
