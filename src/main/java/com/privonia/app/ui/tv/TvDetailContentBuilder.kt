/*
 * Wraps one fixed set of TV detail-screen inputs as a function value that a lazy-list builder can
 * call with its LazyListScope. Each call forwards the captured values, plus that scope, to
 * addTvDetailContent. Most inputs are held as State objects rather than their current values, so
 * whatever reads them does so at call time.
 */
package com.privonia.app.ui.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodEpisode

internal class TvDetailContentBuilder(
    private val item: State<*>,
    private val detail: State<*>,
    private val episode: VodEpisode,
    private val model: DetailViewModel,
    private val label: String,
    private val playFocus: FocusRequester,
    private val onAction: Function2<*, *, *>,
    private val playUrl: State<*>,
    private val context: Context,
    private val episodesState: State<*>,
    private val videoMenu: State<*>,
    private val audioMenu: State<*>,
    private val episodePageState: State<*>,
    private val onEvent: Function1<*, *>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Several arguments share the type State<*>, so swapping two of them would still compile
        // but would feed the wrong data. Their order must match addTvDetailContent's parameter
        // list, with listScope last.
        addTvDetailContent(
            item,
            detail,
            episode,
            model,
            label,
            playFocus,
            onAction,
            playUrl,
            context,
            episodesState,
            videoMenu,
            audioMenu,
            episodePageState,
            onEvent,
            listScope,
        )
    }
}
