/*
 * Adds one lazy-list item holding a season heading and a horizontal row of season buttons, driven
 * by the seasons and activeSeason states. Each button passes its season number to
 * viewModel.selectSeason. The active season gets the accent background and the shared focus
 * requester. The row scrolls to that button when the season count changes, and it receives focus
 * first when it is visible.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.R
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodSeason
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText

/** Boutons de sélection de saison (drapeau actif). */
fun TvDetailSeasons(
    seasons: State<List<VodSeason>>,
    activeSeason: State<Int>,
    viewModel: DetailViewModel,
): LazyListScope.() -> Unit = {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.tv_seasons),
                color = xtText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = TvSafe.horizontal),
            )
            // One requester is shared by the whole row, and only the active season's box attaches
            // it, so the focus entry rule below can target that box.
            val requester = remember { FocusRequester() }
            val listState = rememberLazyListState()
            // Keyed on the list size, so this reruns when seasons load or their count changes, but
            // not when only the active season changes.
            LaunchedEffect(seasons.value.size) {
                // Example: seasons numbered 1, 2, 3 with active season 3 gives idx 2, and the row
                // scrolls there.
                val idx = seasons.value.indexOfFirst { it.number == activeSeason.value }
                // idx 0 is already at the start, and -1 means no season matches, so neither case
                // scrolls.
                if (idx > 0) listState.scrollToItem(idx)
            }
            LazyRow(
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(horizontal = TvSafe.horizontal, vertical = 6.dp),
                modifier = Modifier
                    .focusProperties {
                        // Focus goes to the active box only if its key is among the laid-out
                        // visible items, since an item that is off screen has no requester
                        // attached; otherwise the default focus search is used.
                        enter = {
                            val activeKey = seasons.value.firstOrNull { it.number == activeSeason.value }?.contentId
                            if (activeKey != null && listState.layoutInfo.visibleItemsInfo.any { it.key == activeKey }) requester
                            else FocusRequester.Default
                        }
                    }
                    .focusGroup(),
            ) {
                // The entry rule above matches these contentId keys against the visible items'
                // keys.
                items(seasons.value, key = { it.contentId }) { season ->
                    val active = season.number == activeSeason.value
                    // The second lambda given to tvFocusable passes this season's number to
                    // selectSeason.
                    Box(
                        modifier = Modifier
                            .then(if (active) Modifier.focusRequester(requester) else Modifier)
                            .tvFocusable(22.dp, 1.06f, Color.White, {}, { viewModel.selectSeason(season.number) })
                            .clip(RoundedCornerShape(22.dp))
                            .background(if (active) xtAccent else xtSurface2)
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(stringResource(R.string.tv_season_n, season.number), color = xtText, fontSize = 17.sp)
                    }
                }
            }
        }
    }
}
