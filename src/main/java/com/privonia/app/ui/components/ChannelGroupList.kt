/*
 * Channel list screen with collapsible groups. The caller supplies the groups, the set of
 * collapsed ids and the current channel, and receives toggle, play and back events. A top bar
 * holds back, the title and the header slot. Below it, a LazyColumn draws one card per group with
 * name, channel count and arrow. A group's channel rows appear only when its id is not in
 * collapsed. Tapping a group header only reports the id through onToggle, and the caller must
 * update collapsed for the card to change.
 */
package com.privonia.app.ui.components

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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.domain.model.Channel

/**
 * Pantalla de canales por grupos plegables (en vivo, Mundo, Pluto): barra con volver, título y
 * [header]; debajo, cada grupo con su cantidad de canales y, abierto, sus canales.
 */
@Composable
fun ChannelGroupList(
    title: String,
    groups: List<ChannelGroup>,
    collapsed: Set<String>,
    current: Channel?,
    onToggle: (Long) -> Unit,
    onPlay: (Channel) -> Unit,
    onBack: () -> Unit,
    header: @Composable () -> Unit = {},
) {
    Column(Modifier.fillMaxSize().background(xtSurface)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // 64 dp keeps the back button a large target, for touch and for D-pad focus.
            IconButton(onClick = onBack, modifier = Modifier.size(64.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
            }
            // Weight 1 gives the title all leftover width, pushing the header slot to the end of
            // the bar.
            Text(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
            header()
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key joins id and name, so two groups sharing an id but not a name get distinct
            // keys. An identical id and name pair would repeat a key, which LazyColumn does not
            // allow.
            items(groups, key = { "${it.id}/${it.name}" }) { group ->
                // Los ids plegados se guardan como texto.
                val isCollapsed = group.id.toString() in collapsed
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(xtSurface2)) {
                    Row(
                        Modifier.fillMaxWidth().clickable { onToggle(group.id) }.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(group.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                        // The count comes from the group's channel list, so it shows even while
                        // the group is collapsed.
                        Text(stringResource(R.string.home_channels_count, group.channels.size), color = xtTextSecondary, style = MaterialTheme.typography.labelMedium)
                        Icon(
                            if (isCollapsed) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                            stringResource(if (isCollapsed) R.string.home_expand else R.string.home_collapse),
                            tint = xtAccent, modifier = Modifier.padding(start = 10.dp),
                        )
                    }
                    // Open groups draw their channels in a plain Column, so all of a group's rows
                    // are composed at once.
                    if (!isCollapsed) {
                        Column(Modifier.padding(start = 8.dp, end = 8.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A row is marked as current by comparing ids. With no current
                            // channel, no row is marked.
                            group.channels.forEach { ch -> ChannelRow(ch, ch.id == current?.id, onPlay) }
                        }
                    }
                }
            }
        }
    }
}
