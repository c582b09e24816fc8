/*
 * Draws a horizontal top-ten rail in which each entry is a large rank number followed by a poster
 * that opens the item's detail. Each entry's data comes in as a zero-based rank paired with its
 * VodItem. Top10DetailClick holds the callback and the item as a function object, and it is
 * remembered per entry so the poster keeps the same click handler across recompositions.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.data.seed.VodItem

/**
 * Invoking it calls onVodDetail with the wrapped item's contentId.
 */
internal class Top10DetailClick(
    private val onVodDetail: (String) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        onVodDetail(item.contentId)
    }
}

@Composable
internal fun Top10Rail(
    items: List<Pair<Int, VodItem>>, onVodDetail: (String) -> Unit,
) {
    // The negative spacing of -22dp pulls each rank number back under the previous entry's poster,
    // so the entries overlap.
    LazyRow(
        modifier = Modifier.fillMaxWidth().focusProperties { canFocus = false },
        contentPadding = PaddingValues(start = 24.dp, end = 22.dp),
        horizontalArrangement = Arrangement.spacedBy((-22).dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Ranks are zero-based, so rank 0 is displayed as "1".
        items(items = items, key = { it.second.contentId }) { (rank, item) ->
            Row(Modifier.height(160.dp), Arrangement.Start, Alignment.Bottom) {
                // Rank 9 is displayed as "10", the only two-digit label, so it gets an 80dp width
                // and 84sp text instead of 56dp and 110sp.
                Text(
                    "${rank + 1}",
                    Modifier.width(if (rank == 9) 80.dp else 56.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color(0x224A4A57)),
                    Color(0xFF0A0A0D), if (rank == 9) 84.sp else 110.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = (-4).sp,
                    textAlign = TextAlign.Center, lineHeight = 90.sp,
                    softWrap = false, maxLines = 1,
                )
                val onClick = remember(onVodDetail, item) { Top10DetailClick(onVodDetail, item) }
                // A width of 106dp at a 2:3 ratio gives about 159dp of height, which fits inside
                // the 160dp row.
                Box(Modifier.width(106.dp).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(12.dp)).background(xtSurface2).navClick(onClick)) {
                    AsyncImage(
                        item.posterUrl, item.name, Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}
