/*
 * Wraps the episode panel's composition inputs in a function object that the LazyColumn calls with
 * its LazyListScope; each call forwards every stored value plus that scope to panelContentList and
 * returns its result.
 */
package com.privonia.app.ui.vod

// Lambda do LazyListScope: usa seus params de composição + o escopo do LazyColumn.
class EpisodesPanelExternalLambda9(
    val items: kotlin.collections.List<com.privonia.app.ui.common.EpisodeItem>,
    val current: kotlin.String?,
    val liveDurationMs: kotlin.Long,
    val livePositionMs: kotlin.Long,
    val tv: kotlin.Boolean,
    val requester: androidx.compose.ui.focus.FocusRequester?,
    val onPlay: kotlin.Function1<com.privonia.app.ui.common.EpisodeItem, kotlin.Unit>,
    val onClose: kotlin.Function0<kotlin.Unit>,
    val viewModel: com.privonia.app.ui.vod.VodPlayerViewModel
) : kotlin.Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Any?> {
    /**
     * Arguments follow panelContentList's parameter order, with the list scope passed last.
     */
    override operator fun invoke(p1: androidx.compose.foundation.lazy.LazyListScope): Any? = panelContentList(items,current,liveDurationMs,livePositionMs,tv,requester,onPlay,onClose,viewModel,p1)
}
