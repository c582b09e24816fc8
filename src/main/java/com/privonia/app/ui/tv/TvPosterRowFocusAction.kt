/*
 * Lays out a titled, horizontally scrolling row of VOD posters. Each poster is identified by
 * "title/contentId", which serves both as its lazy-list key and as the form matched against
 * focusKey. The remembered poster gets the restore requester, the first poster gets firstFocus,
 * and the rest get none. Focus and open events are forwarded with the poster's item.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.ui.theme.xtText
import com.privonia.data.seed.VodItem

// ── TV Poster Row ────────────────────────────────────────────────────────────
@Composable
internal fun TvPosterRow(
    title: String, items: List<VodItem>,
    firstFocus: FocusRequester?, focusKey: String?,
    restore: FocusRequester,
    onFocused: (VodItem) -> Unit, onOpen: (VodItem) -> Unit
) {
    // The Column stacks the section title above its poster row.
    Column(Modifier.fillMaxWidth()) {
        Text(
            title, color = xtText, fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = TvSafe.horizontal, vertical = 9.dp)
        )
        // Content padding keeps the first and last posters inside the TvSafe.horizontal margin while the row
        // still scrolls edge to edge.
        LazyRow(
            contentPadding = PaddingValues(horizontal = TvSafe.horizontal, vertical = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // LazyRow needs keys that are unique within the row, so a contentId must not repeat in
            // items. Title "Drama" with id "a1" gives the key "Drama/a1".
            items(items, key = { v -> "$title/${v.contentId}" }) { v ->
                // A restored key is checked before first position, so the restore requester wins
                // when both apply.
                val fr = when {
                    focusKey == "$title/${v.contentId}" -> restore
                    // This lambda runs only for an existing element, so items.first() always has
                    // one to return. If firstFocus is null, the first poster gets no requester.
                    v == items.first() -> firstFocus
                    else -> null
                }
                // A null fr leaves the card without a focus requester.
                TvPosterCard(
                    item = v, focusRequester = fr,
                    onFocused = { onFocused(v) }, onOpen = { onOpen(v) },
                )
            }
        }
    }
}
