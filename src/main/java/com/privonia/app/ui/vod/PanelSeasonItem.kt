/*
 * Draws one pill-shaped season chip in the panel: its label is a format string filled with the
 * season number, and it is highlighted when that number equals the selected season obtained from
 * the shared State. Clicking asks the view model to select that season, and pick builds the final
 * modifier from the base style, the TV flag, a 50.dp value and the click handler.
 */
package com.privonia.app.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.common.SeasonRef

class PanelSeasonItem(
    private val items: List<SeasonRef>,
    private val tv: Boolean,
    private val viewModel: VodPlayerViewModel,
    private val seasonDelegate: State<Int>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    val ref = items[index]
    val selected = selectedSeason(seasonDelegate)
    // Matching is by season number, e.g. the season 2 chip is highlighted only while the selected
    // value is 2.
    val on = ref.number == selected
    val t = stringResource(R.string.detail_season_fmt, ref.number)
    val labelStyle = MaterialTheme.typography.labelLarge
    // Dark text on the light selected fill, white text on the translucent unselected one.
    val fg = if (on) Color(0xFF0A0A0D) else Color.White
    val base =
        Modifier.clip(RoundedCornerShape(50))
            .background(
                if (on) Color(0xFFF5F5F7) else Color.White.copy(alpha = 0.1f)
            )
    val onClick = { viewModel.selectPanelSeason(ref.number) }
    val mod = pick(base, tv, 50.dp, onClick)
    Text(
        text = t,
        style = labelStyle,
        color = fg,
        modifier = mod.padding(horizontal = 14.dp, vertical = 8.dp),
        maxLines = 1
    )
  }
}
