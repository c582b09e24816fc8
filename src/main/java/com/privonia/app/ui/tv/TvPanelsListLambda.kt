/*
 * Supplies the content of a lazy list. When the list invokes it with its LazyListScope, it hands
 * every captured input to buildTvPanelList, with the scope last. The inputs are the context,
 * preferences, favorite, full and recent channel lists, query, expansion, loading, error, pending
 * and selected channel state.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The channel lists are held as the references given at construction, while the state objects stay
 * live, so only the state values can change between invocations.
 */
internal class TvPanelsListLambda(
    private val context: android.content.Context,
    private val favorites: List<com.privonia.domain.model.Channel>,
    private val firstFocus: androidx.compose.ui.focus.FocusRequester,
    private val prefs: android.content.SharedPreferences,
    private val expanded: MutableState<*>,
    private val channels: List<com.privonia.domain.model.Channel>,
    private val query: MutableState<*>,
    private val recent: List<com.privonia.domain.model.Channel>,
    private val viewModel: com.privonia.app.ui.home.HomeViewModel,
    private val loading: State<*>,
    private val error: State<*>,
    private val pendingChannel: MutableState<*>,
    private val selectedChannel: MutableState<*>
) : (androidx.compose.foundation.lazy.LazyListScope) -> kotlin.Unit {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        // buildTvPanelList takes these positionally in exactly this order, so adding or reordering
        // fields needs the call changed to match.
        com.privonia.app.ui.tv.buildTvPanelList(
                context,
                favorites,
                firstFocus,
                prefs,
                expanded,
                channels,
                query,
                recent,
                viewModel,
                loading,
                error,
                pendingChannel,
                selectedChannel,
                scope
        )
    }
}
