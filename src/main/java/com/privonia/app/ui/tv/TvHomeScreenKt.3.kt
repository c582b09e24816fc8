package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privonia.app.ui.common.PlatformPosterBadge
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.scoreColor
import com.privonia.data.seed.VodItem

private fun LazyListScope.addPosterItems(
    list: List<VodItem>,
    header: String,
    tag: String,
    firstFocus: FocusRequester,
    heroFocus: FocusRequester,
    onPosterFocused: (FocusRequester) -> Unit,
    onOpen: (VodItem) -> Unit,
) {
    // contentId is the item key, so it must be unique within one row or LazyList throws; keys also
    // keep focus and state with the item when the list changes.
    items(
        list,
        key = { it.contentId },
    ) { item ->

        // Only the first poster of a row gets a focus requester.
        val req = when {
            // The movie check comes first, so the movie row's first poster takes heroFocus instead
            // of firstFocus.
            tag == "movie" && list.firstOrNull() == item -> heroFocus
            list.firstOrNull() == item -> firstFocus
            else -> null
        }
        // Posters without their own requester report firstFocus, so onPosterFocused always gets a
        // non-null requester.
        TvPosterCard(
            item = item,
            focusRequester = req,
            onFocused = {
                onPosterFocused(req ?: firstFocus)
            },
            onOpen = { onOpen(item) },
        )
    }
}

@Composable
fun TvPosterCard(
    item: VodItem,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.width(112.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .tvFocusable(
                    onFocused = onFocused,
                    onClick = onOpen,
                )
                .clip(RoundedCornerShape(12.dp))
                .background(XtSurface2),
            contentAlignment = Alignment.TopStart,
        ) {
            // The poster is preferred; a backdrop is cropped to fill the 2:3 box.
            val url = item.posterUrl ?: item.backdropUrl
            AsyncImage(
                model = url,
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The name is only drawn when neither URL exists, not when an image fails to load.
            if (item.posterUrl == null && item.backdropUrl == null) {
                Text(
                    item.name,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                    color = XtText,
                    fontSize = 14.sp,
                )
            }
            PlatformPosterBadge(
                item = item,
                modifier = Modifier.align(Alignment.TopStart),
                fontSize = 10.sp,
            )
            // A blank year or score skips its pill, leaving that corner empty.
            if (item.year.isNotBlank()) {
                TvPosterPill(
                    item.year,
                    Modifier.align(Alignment.BottomStart),
                )
            }
            if (item.score.isNotBlank()) {
                TvPosterPill(
                    text = item.score,
                    modifier = Modifier.align(Alignment.BottomEnd),
                    bg = scoreColor(item.score) ?: XtAccent,
                )
            }
        }
        // One ellipsized line keeps every card the same height.
        Text(
            item.name,
            modifier = Modifier.padding(top = 6.dp, start = 2.dp, end = 2.dp),
            color = XtText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
