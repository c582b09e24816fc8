/*
 * Shows a tab of live channels taken from a channel list. PhoneMundoTab reads its channel groups
 * from MundoViewModel and hands them to PhoneStripTab, which the Pluto and Ultra tabs also call.
 * PhoneStripTab plays a channel in a small inline player driven by the shared HomeViewModel,
 * collecting its flows for the current channel, loading, errors, readiness and bandwidth. A
 * PhonePlaybackViewModel supplies only the video aspect. Search text and the chosen category live
 * in saveable UI state. A non-blank search hides the category chips and filters every channel of
 * the list. Tapping a row plays it inline, and the fullscreen button passes its id to onPlay.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.mundo.MundoViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.model.SearchText

/** Mundo: canales del catálogo Mundo por país o género, reproducidos en el mini reproductor. */
@Composable
fun PhoneMundoTab(
    vm: HomeViewModel,
    onPlay: (String) -> Unit,
    goBack: (() -> Unit)? = null,
    model: MundoViewModel = hiltViewModel(),
) {
    // Groups are collected with collectAsStateWithLifecycle, so a new list from MundoViewModel
    // recomposes PhoneStripTab. The three phoneMundoTabLambda values fill its fullscreenIcon,
    // retryLabel and closeLabel slots in that order.
    val groups by model.groups.collectAsStateWithLifecycle()
    PhoneStripTab(
        stringResource(R.string.phone_tab_mundo), groups, vm, onPlay, goBack,
        phoneMundoTabLambda1, phoneMundoTabLambda2, phoneMundoTabLambda3,
    )
}

/**
 * Pestaña de una lista de canales propia (Mundo, Pluto, Ultra): mini reproductor del
 * [HomeViewModel] compartido, búsqueda, categorías y la lista. Tocar un canal lo reproduce aquí; el
 * botón de pantalla completa lo abre con [onPlay].
 */
@Composable
internal fun PhoneStripTab(
    title: String,
    groups: List<ChannelGroup>,
    vm: HomeViewModel,
    onPlay: (String) -> Unit,
    goBack: (() -> Unit)?,
    fullscreenIcon: @Composable () -> Unit,
    retryLabel: @Composable RowScope.() -> Unit,
    closeLabel: @Composable RowScope.() -> Unit,
) {
    // These flows come from the HomeViewModel passed in, which the Pluto and Ultra tabs share. A
    // channel started in one tab therefore stays current when the user switches tabs, which is why
    // current is filtered below.
    val currentChannel by vm.currentChannel.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.playerError.collectAsStateWithLifecycle()
    val videoReady by vm.videoReady.collectAsStateWithLifecycle()
    val bandwidth by vm.bandwidthBps.collectAsStateWithLifecycle()
    // Only videoAspect is read from this view model. It sizes the inline VideoSurface.
    val playback: PhonePlaybackViewModel = hiltViewModel()
    val videoAspect by playback.videoAspect.collectAsStateWithLifecycle()
    // rememberSaveable keeps the search text and the chosen category across recreation, such as a
    // rotation. category starts as null, which means no explicit choice has been made yet.
    var search by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // A saved category is used only while some group still has that name. Otherwise the first
    // group is used, and with no groups the value is "". Example: saved "Cine" with groups
    // [Deportes, Noticias] gives "Deportes".
    val effectiveCategory = category?.takeIf { c -> groups.any { it.name == c } } ?: groups.firstOrNull()?.name ?: ""
    // Merges every group into one list for search, keeping the first occurrence of each id, so a
    // channel listed in several groups appears only once in the results. It is recomputed only
    // when groups changes.
    val allChannels = remember(groups) { groups.flatMap { it.channels }.distinctBy { it.id } }
    // Maps each channel id to its group name. toMap keeps the last pair for a repeated key, so a
    // channel listed in several groups maps to the last group that contains it. The key set also
    // drives the filter on current below.
    val groupOf = remember(groups) { groups.flatMap { g -> g.channels.map { it.id to g.name } }.toMap() }
    // The mini player shows only a channel of this list; one left by another tab is not drawn.
    val current = currentChannel?.takeIf { it.id in groupOf }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (goBack != null) PhoneBackButton(goBack, Modifier.padding(end = 8.dp))
            Text(title, Modifier.weight(1f), color = XtText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // The player box always has a fixed height of 196 dp, whether it shows the hint, the video
        // or an overlay, so the list below does not jump.
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(196.dp)
                .clip(RoundedCornerShape(16.dp)).background(XtSurface2),
        ) {
            if (current == null) {
                Text(stringResource(R.string.phone_select_channel_hint), Modifier.align(Alignment.Center), color = XtTextSecondary, fontSize = 14.sp)
            } else {
                // The video surface is removed while there is an error, and the no-signal panel
                // below takes its place.
                if (error == null) {
                    VideoSurface(videoAspect = videoAspect, scale = VideoScale.FIT, onSurfaceReady = { vm.onSurfaceReady(it) })
                }
                Text(
                    current.name, Modifier.align(Alignment.BottomStart).padding(12.dp),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                IconButton(
                    onClick = { onPlay(current.id) },
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(40.dp)
                        .clip(RoundedCornerShape(10.dp)).background(Color(0x66000000)),
                    content = fullscreenIcon,
                )
                // The spinner shows while the view model reports loading or the video is not ready
                // yet. While the measured bandwidth is still 0 it shows the connecting text
                // instead of a speed.
                if (error == null && (loading || !videoReady)) {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        CircularProgressIndicator(Modifier.size(30.dp), color = XtAccent, strokeWidth = 3.dp)
                        Text(if (bandwidth == 0L) stringResource(R.string.phone_connecting) else formatPhoneSpeed(bandwidth), color = XtTextSecondary, fontSize = 12.sp)
                    }
                }
                // This panel comes after the title and the fullscreen button inside the Box, so it
                // is drawn over them. Retry replays the same channel through vm.play, and Close
                // asks the view model to dismiss the error.
                if (error != null) {
                    Column(
                        Modifier.fillMaxSize().background(XtSurface2.copy(alpha = .94f)).padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(R.string.phone_channel_no_signal), color = XtText, fontSize = 14.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Button(onClick = { vm.play(current) }, colors = ButtonDefaults.buttonColors(containerColor = XtAccent), content = retryLabel)
                            OutlinedButton(onClick = { vm.dismissError() }, content = closeLabel)
                        }
                    }
                }
            }
        }
        PhoneSearchField(search, { search = it }, stringResource(R.string.phone_search_channel_placeholder), Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        // The category chips are shown only when the search text is blank. Whitespace alone counts
        // as no search here and below.
        if (search.isBlank()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Repeated group names produce a single chip. Tapping a chip stores that name in
                // category, which effectiveCategory then checks against the current groups.
                items(groups.map { it.name }.distinct()) { name -> CategoryChip(name, effectiveCategory) { category = it } }
            }
        }
        // A search looks through every channel of the list; otherwise the chosen category shows.
        val visible = if (search.isNotBlank()) allChannels.filter { SearchText.matches(it.name, search) }
            else groups.firstOrNull { it.name == effectiveCategory }?.channels.orEmpty().distinctBy { it.id }
        // With no groups at all a spinner is shown. When groups exist but nothing matches the
        // search or the category, the no-channels text is shown instead.
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (groups.isEmpty()) CircularProgressIndicator(Modifier.size(28.dp), color = XtAccent, strokeWidth = 3.dp)
                else Text(stringResource(R.string.phone_no_channels), color = XtTextSecondary, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys must be unique in a lazy list, and both branches of visible remove
                // duplicate ids to guarantee that. A row is highlighted when its id matches the
                // channel playing in this tab, and a tap plays it through the shared view model.
                items(visible, key = { it.id }) { channel ->
                    PhoneChannelRow(channel, groupOf[channel.id], channel.id == current?.id) { vm.play(channel) }
                }
            }
        }
    }
}
