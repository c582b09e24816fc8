/*
 * Draws one poster card in a horizontal rail for the item at the given index: a 120 dp wide column
 * with a 2:3 clipped poster box and a one-line title beneath it. Inside the box the cropped remote
 * image is drawn first, and the optional year, score and badge chips are then stacked over it in
 * that order, each pinned to a corner. Tapping the box passes the item to onVodDetail.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.scoreColor
import com.privonia.app.ui.theme.scoreTextColor
import com.privonia.data.seed.VodItem

/**
 * Holds the whole rail's item list and a single badge text, so every card in the rail shows the
 * same badge, or none when badge is null.
 */
internal class PosterRailItemContent(
    private val items: List<VodItem>,
    private val onVodDetail: (VodItem) -> Unit,
    private val badge: String?,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the lookup throws; the caller has to keep the item
        // count in step with this list.
        val item = items[index]
        Column(
            modifier = Modifier.width(120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A 120 dp width at 2:3 gives a 180 dp tall poster. Only this box carries the click,
            // so taps on the title below do nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(XtSurface2)
                    .navClick { onVodDetail(item) },
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = item.posterUrl,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // A blank or whitespace-only year draws no chip at all. The first padding keeps
                // the chip 8 dp from the card edge; the padding after the background sets the
                // inset inside the chip.
                if (item.year.isNotBlank()) {
                    Text(
                        text = item.year,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(XtAccent)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (item.score.isNotBlank()) {
                    // When scoreColor has no colour for this score, the chip falls back to the
                    // accent colour.
                    val bg = scoreColor(item.score) ?: XtAccent
                    // Text is white when the background is the accent colour, whether that came
                    // from the fallback or from scoreColor; otherwise scoreTextColor derives the
                    // text colour from bg.
                    val fg = if (bg == XtAccent) Color.White else scoreTextColor(bg)
                    Text(
                        text = item.score,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(bg)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = fg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The badge is drawn last, so it sits on top at the top-left corner, in fixed
                // light and dark colours that ignore the theme.
                if (badge != null) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFFF5F5F7))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color(0xFF0A0A0D),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.06.sp,
                    )
                }
            }
            // Long names are cut to one line and end with an ellipsis, so every card in the rail
            // keeps the same height.
            Text(
                text = item.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

}
