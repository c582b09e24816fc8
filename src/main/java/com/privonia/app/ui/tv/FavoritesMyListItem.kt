/*
 * Renders the user's saved VOD items as a poster row titled "my list". It reads both the VOD and
 * the live favourites state to decide which row takes first focus.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.privonia.app.R
import com.privonia.data.seed.VodItem
import com.privonia.domain.model.Channel

/** Mi lista / favoritos VOD (fila de pósters). */
internal class FavoritesMyListItem(
    private val firstFocus: FocusRequester,
    private val onOpenDetail: (String) -> Unit,
    private val vod: State<List<VodItem>>,
    private val live: State<List<Channel>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val vodList = vod
        // firstFocus goes to this row only when the live list is empty, so an empty live row
        // leaves initial focus here. The load-more requester is remembered across recompositions,
        // the progress lambda does nothing, and a tap opens detail by contentId.
        TvPosterRow(
            stringResource(R.string.tv_my_list),
            vodList.value,
            if (live.value.isEmpty()) firstFocus else null,
            null,
            remember { FocusRequester() },
            { },
            { onOpenDetail(it.contentId) },
        )
    }
}
