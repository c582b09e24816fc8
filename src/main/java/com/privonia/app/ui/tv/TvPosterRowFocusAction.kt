package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.data.seed.VodItem

// ── TV Poster Row ────────────────────────────────────────────────────────────
@Composable
internal fun TvPosterRow(
    title: String, items: List<VodItem>,
    firstFocus: FocusRequester, focusKey: String,
    restore: FocusRequester,
    onFocused: (VodItem) -> Unit, onOpen: (VodItem) -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title, color = RadMuiDark.TextPrimary, fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = tvSafeH, vertical = 9.dp)
        )
        // Content padding keeps the first and last posters inside the tvSafeH margin while the row
        // still scrolls edge to edge.
        LazyRow(
            contentPadding = PaddingValues(horizontal = tvSafeH, vertical = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Compose requires keys to be unique within the row, so two items with the same
            // contentId in one section would fail.
            items(items, key = { v -> "$title/${v.contentId}" }) { v ->
                val mod0 = Modifier.width(135.dp).aspectRatio(.67f)
                // A restored key is checked before first position, so the restore requester wins
                // when both apply. The 0.67 ratio makes a 135dp poster about 201dp tall.
                val mod = when {
                    focusKey == "$title/${v.contentId}" -> mod0.focusRequester(restore)
                    // items.first() is safe because this lambda only runs when the list is
                    // non-empty. Any item equal to the first also takes firstFocus.
                    v == items.first() -> mod0.focusRequester(firstFocus)
                    else -> mod0
                }
                TvPosterCard(
                    title = v.title, posterUrl = v.posterUrl,
                    onFocus = { onFocused(v) }, onEnter = { onOpen(v) },
                    modifier = mod
                )
            }
        }
    }
}
