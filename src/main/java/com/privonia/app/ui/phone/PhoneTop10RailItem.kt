/*
 * Draws one entry of a top-ten rail: a large rank numeral beside a rounded poster tile loaded from
 * the item's poster URL. The numeral and tile sit bottom-aligned in a 120 dp row, and tapping the
 * tile passes the item to the detail callback.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.data.seed.VodItem

@Composable
fun Top10RailItem(item: VodItem, index: Int, onVodDetail: (VodItem) -> Unit) {
    Row(
        modifier = Modifier.height(120.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = "${index + 1}",
            color = Color(0xFF2B2B36),
            fontSize = if (index == 9) 42.sp else 56.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            lineHeight = if (index == 9) 42.sp else 56.sp,
        )
        Box(
            modifier = Modifier
                .width(if (index == 9) 64.dp else 74.dp)
                .height(112.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(xtSurface2)
                .navClick { onVodDetail(item) },
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = item.posterUrl,
                contentDescription = item.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
