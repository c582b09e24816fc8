/*
 * Builds the phone's live TV tab: a header with a search toggle, a mini preview player, a row of
 * category chips and the channel list. State comes from HomeViewModel flows (channel groups,
 * current channel, loading, player error, bandwidth, video readiness, favorites), and the video
 * aspect comes from a separately obtained PhonePlaybackViewModel. Groups become sections through
 * liveSection with the adults flag, and the chip selection plus the search text then decide which
 * channels are listed. Tapping a row calls viewModel.play; the preview shows whatever current
 * channel the view model publishes, and its fullscreen button hands that id to onPlay. Favorites
 * are strings of the form "live:<id>", shared by the preview star and the "Favoritos" filter.
 */
package com.privonia.app.ui.phone

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.EpgDot
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.liveSection
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtSurface3
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.model.Channel
import com.privonia.domain.model.SearchText

/**
 * goBack being null hides the back button. adults switches the section data and the title, and
 * resets the chip selection. statusBarInset decides whether the column pads itself below the
 * status bar, for hosts that already handle that inset.
 */
@Composable
fun PhoneLiveTab(
    vm: HomeViewModel,
    onPlay: (String) -> Unit,
    goBack: (() -> Unit)? = null,
    adults: Boolean = false,
    statusBarInset: Boolean = true,
) {
    val viewModel = vm
    val groups by viewModel.channelGroups.collectAsStateWithLifecycle()
    // Recomputed only when the groups or the adults flag change, so recompositions for playback
    // state do not rebuild the sections.
    val sections = remember(groups, adults) { liveSection(groups, adults) }
    val currentChannel by viewModel.currentChannel.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.playerError.collectAsStateWithLifecycle()
    val bandwidth by viewModel.bandwidthBps.collectAsStateWithLifecycle()
    val videoReady by viewModel.videoReady.collectAsStateWithLifecycle()
    // This view model is used only for the video aspect passed to VideoSurface; all playback
    // commands still go through vm.
    val phonePlayback: PhonePlaybackViewModel = hiltViewModel()
    val videoAspect by phonePlayback.videoAspect.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteIds.collectAsStateWithLifecycle()
    // rememberSaveable keeps the query and the open state of the search field across configuration
    // changes.
    var search by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }

    val context = LocalContext.current
    // Read once when the tab enters composition and not keyed, so a change to this preference
    // while the tab is shown takes effect only after it is recomposed from scratch.
    val defaultCategory = remember {
        context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
            .getString("live_default_category", null)
    }
    // Keyed on adults so the selection resets when switching sections.
    var category by rememberSaveable(adults) { mutableStateOf<String?>(null) }
    val effectiveCategory = category
        ?: defaultCategory?.takeIf { default -> sections.any { it.name == default } }
        ?: sections.firstOrNull()?.name
        ?: "Todos"
    // May hold the same channel more than once if it appears in several sections; the visible list
    // removes those repeats later.
    val allChannels = remember(sections) { sections.flatMap { it.channels } }
    // Maps channel id to section name for row subtitles. toMap keeps the last pair for a repeated
    // id, so a channel listed under "Noticias" and then "Cine" is labelled "Cine".
    val categoryById = remember(sections) {
        sections.flatMap { section -> section.channels.map { it.id to section.name } }.toMap()
    }

    Column(
        Modifier
            .fillMaxSize()
            .let { if (statusBarInset) it.statusBarsPadding() else it },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when the host supplies a callback.
            if (goBack != null) {
                PhoneBackButton(
                    onClick = goBack,
                    modifier = Modifier.padding(start = 0.dp),
                )
            }
            Text(stringResource(if (adults) R.string.phone_tab_adults else R.string.phone_tab_live), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Closing the search also clears the query, so the list falls back to the category
            // filter instead of keeping a hidden search.
            IconButton(onClick = {
                searchOpen = !searchOpen
                if (!searchOpen) search = ""
            }) {
                Icon(if (searchOpen) Icons.Filled.Close else Icons.Filled.Search, if (searchOpen) stringResource(R.string.phone_close_search) else stringResource(R.string.phone_search_channel), Modifier.size(22.dp), tint = XtText)
            }
        }

        // Mini reproductor.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(196.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(XtSurface2),
        ) {
            // A local copy lets the null check smart-cast, since currentChannel is a delegated
            // state property.
            val current = currentChannel
            if (current == null) {
                Text(
                    stringResource(R.string.phone_select_channel_hint),
                    Modifier.align(Alignment.Center),
                    color = XtTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The video surface is left out while an error is shown. The surface is handed to
                // viewModel.onSurfaceReady, and destruction is not reported.
                if (error == null) {
                    VideoSurface(
                        videoAspect = videoAspect,
                        scale = VideoScale.FIT,
                        onSurfaceReady = { viewModel.onSurfaceReady(it) },
                        onSurfaceDestroyed = {},
                    )
                }
                Row(
                    Modifier.align(Alignment.TopStart).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        Modifier.clip(RoundedCornerShape(50)).background(XtAccent).padding(horizontal = 10.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(Color(0xFF0A0A0D)))
                        Text(stringResource(R.string.phone_live_badge), color = Color(0xFF0A0A0D), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.06.sp)
                    }
                }

                // Reads the current channel at click time, so fullscreen always opens the channel
                // being previewed.
                IconButton(
                    onClick = { currentChannel?.let { onPlay(it.id) } },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0x66000000)),
                ) {
                    Icon(Icons.Filled.OpenInFull, stringResource(R.string.phone_fullscreen), tint = Color.White, modifier = Modifier.size(18.dp))
                }

                // Nombre visible del dial actual + estrella de favoritos.
                val currentFavoriteKey = current?.let { "live:${it.id}" }
                // Uses the same "live:" prefix as the "Favoritos" filter below, so starring here
                // adds the channel to that chip's list.
                val isFavorite = currentFavoriteKey != null && currentFavoriteKey in favoriteIds
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(0f to Color(0x000A0A0D), 1f to Color(0xCC0A0A0D)))
                        .padding(start = 12.dp, end = 12.dp, top = 26.dp, bottom = 10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(current?.name ?: "", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(stringResource(R.string.phone_preview_hint), color = XtTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The key is captured from this composition, and toggleFavoriteId flips
                        // membership, so the icon updates once favoriteIds emits again.
                        IconButton(
                            onClick = {
                                val key = currentFavoriteKey
                                if (key != null) viewModel.toggleFavoriteId(key)
                            },
                            modifier = Modifier.size(36.dp),
                        ) {
                            Icon(
                                if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                stringResource(R.string.phone_favorite),
                                tint = if (isFavorite) XtAccent else Color.White,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }

                // Overlay de carga/buffering visible durante la conexión o mientras
                // el decodificador todavía no pinta video.
                if (loading || !videoReady) {
                    // Shown both while connecting and after connecting until the decoder reports
                    // video, so the spinner covers the black gap before the first frame.
                    Column(
                        Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(30.dp), color = XtAccent, strokeWidth = 3.dp)
                        // A bandwidth of 0 means no measurement yet and shows the connecting text;
                        // otherwise the rate is shown, for example 524288 as "512KB/S".
                        Text(
                            if (bandwidth == 0L) stringResource(R.string.phone_connecting) else formatPhoneSpeed(bandwidth),
                            color = XtTextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Drawn after the other overlays in the Box, so its nearly opaque layer covers the
                // preview, the badges and the spinner.
                if (error != null) {
                    Box(
                        Modifier.fillMaxSize().background(XtSurface2.copy(alpha = .94f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(R.string.phone_channel_unavailable), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                // Retry replays the channel that failed; Close only clears the
                                // error, leaving the channel selected with no video surface until
                                // the error is gone.
                                Button(onClick = { currentChannel?.let { viewModel.play(it) } }, colors = ButtonDefaults.buttonColors(containerColor = XtAccent)) { Text(stringResource(R.string.phone_retry)) }
                                OutlinedButton(onClick = { viewModel.dismissError() }) { Text(stringResource(R.string.phone_close)) }
                            }
                        }
                    }
                }
            }
        }

        // Search field (toggled)
        if (searchOpen) {
            // Typing here takes priority over the chip selection when the list is filtered.
            PhoneSearchField(
                query = search,
                onQueryChange = { search = it },
                placeholder = stringResource(R.string.phone_search_channel_placeholder),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // Category chips
        LazyRow(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Section names come first, followed by the two fixed pseudo-categories; the value
            // passed back by a chip becomes the explicit selection.
            val names = sections.map { it.name } + listOf("Todos", "Favoritos")
            items(names) { name ->
                CategoryChip(name, effectiveCategory) { value -> category = value }
            }
        }

        val visible = remember(search, effectiveCategory, favoriteIds, sections) {
            val base = when {
                search.isNotBlank() -> allChannels.filter { SearchText.matches(it.name, search) }
                    .sortedWith(compareBy { it.name.lowercase() })
                effectiveCategory == "Todos" -> allChannels
                effectiveCategory == "Favoritos" -> allChannels.filter { "live:${it.id}" in favoriteIds }
                else -> sections.firstOrNull { it.name == effectiveCategory }?.channels.orEmpty()
            }
            // Keeps the first occurrence of each id. This is needed because the LazyColumn below
            // keys items by id, and Compose throws on duplicate keys.
            base.distinctBy { it.id }
        }

        // The favorites-specific message checks the chip the user picked, not the effective
        // category, and only when no search is active.
        if (visible.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (search.isBlank() && category == "Favoritos") stringResource(R.string.phone_no_favorite_channels) else stringResource(R.string.phone_no_channels),
                    color = XtTextSecondary,
                    fontSize = 14.sp,
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's composition tied to its channel when the list is
                // filtered or reordered. isCurrent compares ids rather than instances.
                items(visible, key = { it.id }) { channel ->
                    PhoneChannelRow(
                        channel = channel,
                        subtitle = categoryById[channel.id],
                        isCurrent = channel.id == currentChannel?.id,
                        onPlay = { viewModel.play(channel) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one tappable channel row. The playing channel gets a different surface, an accent border
 * and an on-air badge, and navClick attaches the play action to the whole row.
 */
@Composable
fun PhoneChannelRow(channel: Channel, subtitle: String?, isCurrent: Boolean, onPlay: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isCurrent) XtSurface else XtSurface2)
            .then(if (isCurrent) Modifier.border(1.5.dp, XtAccent, RoundedCornerShape(14.dp)) else Modifier)
            .navClick(onPlay)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed-width number column keeps logos and names aligned whatever the number of
        // digits.
        Text(channel.number.toString(), Modifier.width(36.dp), color = XtTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(XtSurface3),
            contentAlignment = Alignment.Center,
        ) {
            // Without a logo URL, the first two characters of the name are shown uppercased, for
            // example "cnn" as "CN", or a single letter for a one-character name.
            if (channel.logoUrl != null) {
                AsyncImage(channel.logoUrl, channel.name, Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
            } else {
                Text(channel.name.take(2).uppercase(), color = XtAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize while the EPG dot
                // stays right after the text instead of at the far edge.
                Text(channel.name, Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                EpgDot(channel.name, Modifier.padding(start = 6.dp))
            }
            // When the id has no entry in the section map, the generic live label stands in as the
            // subtitle.
            Text(subtitle ?: stringResource(R.string.phone_tab_live), color = XtTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (isCurrent) {
            Box(Modifier.clip(RoundedCornerShape(50)).background(XtAccent).padding(horizontal = 8.dp, vertical = 3.dp)) {
                // Texto oscuro fijo sobre el acento en ambos temas.
                Text(stringResource(R.string.phone_on_air), color = Color(0xFF0A0A0D), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Divides by 1024 into whole kilo-units and switches to mega-units at 1024 of those. For example
 * 512000 gives 500 and "500KB/S", 2097152 gives 2048 and then "2.0MB/S", and anything under 1024
 * gives "0KB/S".
 */
fun formatPhoneSpeed(bps: Long): String {
    val kb = bps / 1024L
    // String.format uses the default locale, so the decimal separator follows the device, for
    // example "2,0MB/S" under a Spanish locale.
    return if (kb < 1024L) "${kb}KB/S" else String.format("%.1fMB/S", bps / 1048576.0)
}
