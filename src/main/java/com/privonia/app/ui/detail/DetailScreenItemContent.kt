/*
 * Draws one season chip in a lazy list. It looks up the item at the given index and highlights the
 * chip when its season number equals the active season. Tapping the chip passes that number to the
 * view model's selectSeason. Reading activeSeason.value here makes the chip recompose whenever the
 * selection changes.
 */
package com.privonia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtSurface2

// Season chip shown for each entry of the seasons row.
@Composable
@Suppress("ktlint:standard:function-naming")
private fun LazyItemScope.DetailScreenItemContent(
    items: List<Any?>,
    index: Int,
    viewModel: DetailViewModel,
    activeSeason: State<Int>,
) {
    // The entry at this index must be a VodSeason, or the cast throws a ClassCastException.
    val season = items[index] as VodSeason
    val isActive = season.number == activeSeason.value
    // The active chip uses a light background with dark text, and the others use XtSurface2 with
    // onSurface text; 50 percent corners make the chip a pill.
    Text(
        text = stringResource(R.string.detail_season_fmt, season.number),
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(if (isActive) Color(0xFFF5F5F7) else XtSurface2)
                .clickable { viewModel.selectSeason(season.number) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        color = if (isActive) Color(0xFF0A0A0D) else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
    )
}
