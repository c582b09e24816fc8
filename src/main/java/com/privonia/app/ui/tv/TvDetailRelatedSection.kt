/*
 * Shows a related-titles section in a detail list as a heading over a horizontal row of poster
 * cards. The titles are read from a State, so the section recomposes when that list changes.
 * Clicking a card passes its contentId to onOpenDetail.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.xtText
import com.privonia.data.seed.VodItem

@Composable
internal fun LazyItemScope.TvDetailRelatedSection(relatedState: State<List<VodItem>>, onOpenDetail: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading uses the same TvSafe.horizontal padding as the row's content, so it lines up
        // with the first card.
        Text(stringResource(R.string.tv_more_like_this), modifier = Modifier.padding(horizontal = TvSafe.horizontal), color = xtText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // focusRestorer sends D-pad focus back to the card that last had it when focus re-enters
        // the row. LazyRow item keys must be unique, so contentId must not repeat among the first
        // 20 titles.
        LazyRow(
            contentPadding = PaddingValues(horizontal = TvSafe.horizontal, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.focusRestorer(),
        ) {
            // At most 20 related titles
            items(relatedState.value.take(20), key = { it.contentId }) { related ->
                TvPosterCard(related, null, {}, { onOpenDetail(related.contentId) })
            }
        }
    }
}
