/*
 * Draws one catalogue title as a card. The card's width comes from the parent, and the poster's
 * height follows from the 2:3 ratio. Inside the poster box, children paint in the order they are
 * declared: the cropped image first, then the platform badge top-left, the score chip bottom-right
 * and the year chip bottom-left on top of it. Only the poster box takes clicks; the name below it
 * is plain text.
 */
package com.privonia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.privonia.app.ui.common.PlatformPosterBadge
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.scoreColor
import com.privonia.app.ui.theme.scoreTextColor
import com.privonia.data.seed.VodItem

/** Póster 2:3 de una película o serie con su nota y plataforma, y el nombre debajo; ocupa el ancho que le dan. */
@Composable
fun VodCard(item: VodItem, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clipping before the background makes the XtSurface2 fill follow the 10 dp corners, and
        // that fill is what shows wherever no image is drawn.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp))
                .background(XtSurface2).navClick(onClick),
        ) {
            // Crop fills the whole box and trims any poster whose ratio differs from 2:3; the name
            // doubles as the content description.
            AsyncImage(item.posterUrl, item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            PlatformPosterBadge(item, Modifier.align(Alignment.TopStart).padding(6.dp))
            // Sin nota válida no hay chip.
            scoreColor(item.score)?.let { bg ->
                Text(
                    item.score,
                    Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(6.dp))
                        .background(bg).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = scoreTextColor(bg), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            if (item.year.isNotBlank()) {
                // Unlike the score chip, the year chip always uses the accent fill with white
                // text.
                Text(
                    item.year,
                    Modifier.align(Alignment.BottomStart).padding(6.dp).clip(RoundedCornerShape(6.dp))
                        .background(XtAccent).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // One line with an ellipsis keeps every card the same height, whatever the length of the
        // name.
        Text(
            item.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
