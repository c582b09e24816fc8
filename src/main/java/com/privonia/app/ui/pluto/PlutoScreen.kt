/*
 * Renders the model's channel groups, collapsed categories and current channel through the shared
 * ChannelGroupList, and collects each flow only while the screen's lifecycle is active.
 */
package com.privonia.app.ui.pluto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.components.ChannelGroupList

/** Canales de Pluto TV por categoría. */
@Composable
fun PlutoScreen(onPlay: (String) -> Unit, goBack: () -> Unit, model: PlutoViewModel = hiltViewModel()) {
    val groups by model.groups.collectAsStateWithLifecycle()
    val collapsed by model.collapsed.collectAsStateWithLifecycle()
    val current by model.currentChannel.collectAsStateWithLifecycle()
    // Toggling a category goes straight to the model, and a picked channel reaches model.play
    // before onPlay receives its id.
    ChannelGroupList(stringResource(R.string.home_tab_pluto), groups, collapsed, current, model::toggleCategory, { ch ->
        model.play(ch); onPlay(ch.id)
    }, goBack)
}
