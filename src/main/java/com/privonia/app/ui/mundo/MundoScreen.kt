/*
 * Shows MundoViewModel's channel groups, collapsed categories and current channel through
 * ChannelGroupList, and adds MundoModeToggle as trailing content bound to the mode flow.
 */
package com.privonia.app.ui.mundo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.components.ChannelGroupList

/** Canales del mundo agrupados por país o por género, según el selector de la barra. */
@Composable
fun MundoScreen(onPlay: (String) -> Unit, goBack: () -> Unit, model: MundoViewModel = hiltViewModel()) {
    val groups by model.groups.collectAsStateWithLifecycle()
    val collapsed by model.collapsed.collectAsStateWithLifecycle()
    val current by model.currentChannel.collectAsStateWithLifecycle()
    val mode by model.mode.collectAsStateWithLifecycle()
    // Picking a channel calls model.play first, then onPlay with its id; the toggle receives the
    // current mode and calls setMode on change.
    ChannelGroupList(stringResource(R.string.home_tab_mundo), groups, collapsed, current, model::toggleCategory, { ch ->
        model.play(ch); onPlay(ch.id)
    }, goBack) { MundoModeToggle(mode, model::setMode) }
}
