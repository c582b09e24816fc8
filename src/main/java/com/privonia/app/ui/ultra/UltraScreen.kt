/*
 * Shows channel groups from UltraViewModel as rounded cards, each with a header that toggles
 * collapse and a list of channel rows below it. The view model's group list, set of collapsed ids
 * and current channel are collected as lifecycle-aware state, so the list recomposes when any of
 * them changes. A search query kept locally filters each group's channels. While the query is
 * non-blank, groups with no match are left out and every shown group is expanded. Tapping a
 * channel asks the view model to play it, then passes its id to onPlay.
 */
package com.privonia.app.ui.ultra

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.components.ChannelRow
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtTextSecondary

/**
 * onPlay receives the tapped channel's id and onBack is wired to the header's back button; model
 * defaults to the Hilt-provided instance.
 */
@Composable
fun UltraScreen(onPlay: (String) -> Unit, onBack: () -> Unit, model: UltraViewModel = hiltViewModel()) {
    val groups by model.groups.collectAsStateWithLifecycle()
    val collapsed by model.collapsed.collectAsStateWithLifecycle()
    val currentChannel by model.currentChannel.collectAsStateWithLifecycle()
    // The query is held only with remember, so the view model never sees it and it does not
    // survive a configuration change.
    var query by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(xtSurface)) {
        Row(Modifier.fillMaxWidth().padding(start=16.dp, top=32.dp, end=16.dp, bottom=16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick=onBack, modifier=Modifier.size(64.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(stringResource(R.string.home_tab_ultra), modifier=Modifier.weight(1f), color=MaterialTheme.colorScheme.onSurface, style=MaterialTheme.typography.titleLarge)
            OutlinedTextField(query, { query = it }, placeholder={ Text(stringResource(R.string.home_search_channel)) }, singleLine=true, colors=OutlinedTextFieldDefaults.colors(focusedTextColor=MaterialTheme.colorScheme.onSurface, unfocusedTextColor=MaterialTheme.colorScheme.onSurface, focusedBorderColor=xtAccent, unfocusedBorderColor=xtSurface2, cursorColor=xtAccent))
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by group id keeps each card's remembered filter and animation state
            // attached to its group when the list changes; LazyColumn rejects duplicate keys.
            items(groups, key={it.id}) { group ->
                // Channels of the group whose name matches the search query, ignoring case
                val channels = remember(query, group.channels) { if (query.isNotBlank()) group.channels.filter { it.name.contains(query, true) } else group.channels }
                // Returning from the item lambda emits nothing, so a query with no match in this
                // group hides the whole card, while a blank query still shows empty groups with a
                // count of 0.
                if (query.isNotBlank() && channels.isEmpty()) return@items
                // The collapsed set is looked up by the id's string form, and a non-blank query
                // forces the card open, so a collapsed group with two matches for "news" shows
                // both.
                val isCollapsed = collapsed.contains(group.id.toString()) && query.isBlank()
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(xtSurface2)) {
                    // The header toggles collapse even during a search, but the change only shows
                    // once the query is blank again.
                    Row(Modifier.fillMaxWidth().clickable { model.toggleCategory(group.id) }.padding(horizontal=16.dp, vertical=14.dp), verticalAlignment=Alignment.CenterVertically) {
                        Text(group.name, modifier=Modifier.weight(1f), color=MaterialTheme.colorScheme.onSurface, style=MaterialTheme.typography.titleMedium)
                        // The count is of the filtered list, so 3 matches in a 10-channel group
                        // shows 3.
                        Text(stringResource(R.string.home_channels_count, channels.size), color=xtTextSecondary, style=MaterialTheme.typography.labelMedium)
                        Icon(if (isCollapsed) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp, if (isCollapsed) stringResource(R.string.home_expand) else stringResource(R.string.home_collapse), tint=xtAccent, modifier=Modifier.padding(start=10.dp))
                    }
                    AnimatedVisibility(!isCollapsed, enter=expandVertically(), exit=shrinkVertically()) {
                        Column(Modifier.padding(start=8.dp, end=8.dp, bottom=10.dp), verticalArrangement=Arrangement.spacedBy(4.dp)) {
                            // A row is marked current when its id equals the current channel's id,
                            // so a null current channel marks none; play runs on the view model
                            // before onPlay is called.
                            channels.forEach { ch -> ChannelRow(ch, ch.id == currentChannel?.id) { model.play(ch); onPlay(ch.id) } }
                        }
                    }
                }
            }
        }
    }
}
