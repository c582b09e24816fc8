/*
 * Builds a three-column TV screen with a group list, a searchable channel list and a preview pane.
 * Focusing a group tile selects that group, and focusing a channel starts a debounced preview
 * through the home view model. Clicking a channel hands its id to onPlay. The screen keeps the
 * selected group, last focused channel and search query in saveable state. Two focus requesters
 * are each attached to a single item, so entering a column or pressing right lands on the chosen
 * group or channel. TvGroupTile draws each row of the group column.
 */
package com.privonia.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.ultra.UltraViewModel
import com.privonia.domain.model.Channel
import com.privonia.domain.model.SearchText
import kotlinx.coroutines.delay

/**
 * The preview starts only after focus has rested on one channel this long, so scrolling past
 * channels with the D-pad does not start a player for each one.
 */
private const val ULTRA_PREVIEW_DEBOUNCE_MS = 700L

@Composable
fun TvUltraScreen(
    onPlay: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: UltraViewModel = hiltViewModel(),
    home: HomeViewModel = hiltViewModel(),
) {
    val groups by viewModel.groups.collectAsStateWithLifecycle()
    val currentChannel by home.currentChannel.collectAsStateWithLifecycle()
    val isLoading by home.loading.collectAsStateWithLifecycle()
    val videoReady by home.videoReady.collectAsStateWithLifecycle()
    val playerError by home.playerError.collectAsStateWithLifecycle()
    var selectedGroupId by rememberSaveable { mutableStateOf<Long?>(null) }
    // A missing or unknown id falls back to index 0, so on first launch the first group is
    // selected. If the saved group has vanished from the list, the first group is selected
    // instead.
    val groupIndex = groups.indexOfFirst { it.id == selectedGroupId }.takeIf { it >= 0 } ?: 0
    // Plain remember, not saveable, so this is null again after a configuration change until a
    // channel is focused.
    var focusedChannel by remember { mutableStateOf<Channel?>(null) }
    // Saveable, so the channel list can restore its focus target by id after recreation.
    var lastChannelId by rememberSaveable { mutableStateOf<String?>(null) }

    val selectedGroup = groups.getOrNull(groupIndex)

    // This requester is attached only to the channel chosen as selectedId, and groupFocus only to
    // the selected group tile, so each one points at exactly one item at a time.
    val channelFocus = remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    // Columns only redirect focus entry to their requester once they have been visited.
    var groupsVisited by remember { mutableStateOf(false) }
    var channelsVisited by remember { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current

    // Stops the preview before leaving, so playback does not outlive this screen.
    BackHandler {
        home.stopPreview()
        onBack()
    }

    // Debounced preview of the focused channel.
    LaunchedEffect(focusedChannel?.id) {
        // The effect is keyed on the id, so a new focus cancels the pending delay and refocusing
        // the same channel does not restart it. A null focus returns without stopping the preview
        // that is already running.
        val channel = focusedChannel ?: return@LaunchedEffect
        delay(ULTRA_PREVIEW_DEBOUNCE_MS)
        home.play(channel)
    }

    // Keeps trying to move focus into the channel list until a channel gets focused.
    LaunchedEffect(selectedGroup?.id) {
        if (selectedGroup == null) return@LaunchedEffect
        // Gives up to 15 tries 200 ms apart, about 3 s in all, for the list items to compose and
        // attach the requester. A request that fails before then is swallowed by runCatching and
        // tried again. focusedChannel is not reset when groups change, so once any channel has
        // been focused, this loop ends on its first check.
        repeat(15) {
            delay(200)
            if (focusedChannel != null) return@LaunchedEffect
            runCatching { channelFocus.requestFocus() }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(XtBackground)
            .padding(vertical = TvSafe.vertical),
    ) {
        // On the first entry the default focus search runs. Once a tile has been focused, entering
        // this column goes straight to the selected group's tile.
        LazyColumn(
            modifier = Modifier
                .width(250.dp)
                .fillMaxHeight()
                .focusProperties { enter = { if (groupsVisited) groupFocus else FocusRequester.Default } },
            contentPadding = PaddingValues(start = TvSafe.horizontal, end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { Text(stringResource(R.string.tv_groups), color = XtTextSecondary, fontSize = 14.sp) }
            // Focus alone switches the group, so moving down the list changes the channel column
            // live. Click and D-pad right both move to the channel holding channelFocus.
            itemsIndexed(groups, key = { _, g -> g.id }) { index, group ->
                TvGroupTile(
                    name = group.name,
                    count = group.channels.size,
                    selected = index == groupIndex,
                    onFocus = {
                        selectedGroupId = group.id
                        groupsVisited = true
                    },
                    onClick = { runCatching { channelFocus.requestFocus() } },
                    modifier = Modifier
                        .then(if (index == groupIndex) Modifier.focusRequester(groupFocus) else Modifier)
                        .focusProperties { right = channelFocus },
                )
            }
        }

        // Entering this column reaches the remembered channel only after some channel has been
        // focused here at least once.
        LazyColumn(
            modifier = Modifier
                .width(330.dp)
                .fillMaxHeight()
                .focusProperties { enter = { if (channelsVisited) channelFocus else FocusRequester.Default } },
            state = rememberLazyListState(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank query shows the selected group's channels. Otherwise the search runs over
            // every group, and distinctBy keeps the first copy of a channel that is listed in
            // several groups, so item keys stay unique.
            val channels = if (searchQuery.isBlank()) {
                selectedGroup?.channels.orEmpty()
            } else {
                groups.flatMap { it.channels }.distinctBy { it.id }.filter { SearchText.matches(it.name, searchQuery) }
            }

            item(key = "search") {
                // The placeholder text draws under the input only while the query is empty. The
                // IME search action closes the keyboard and moves focus into the results.
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    singleLine = true,
                    textStyle = TextStyle(color = XtText, fontSize = 16.sp),
                    cursorBrush = SolidColor(XtAccent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide()
                        runCatching { channelFocus.requestFocus() }
                    }),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp),
                    decorationBox = { inner ->
                        if (searchQuery.isEmpty()) Text(stringResource(R.string.tv_search_channel), color = XtTextSecondary, fontSize = 16.sp)
                        inner()
                    },
                )
            }

            // Shown only while searching, so an empty group without a query shows just the search
            // field.
            if (searchQuery.isNotBlank() && channels.isEmpty()) {
                item(key = "empty") {
                    Text(
                        stringResource(R.string.tv_no_channels_with, searchQuery),
                        color = XtTextSecondary,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }

            // The last focused channel keeps the focus target while it is still listed.
            val selectedId = lastChannelId?.takeIf { id -> channels.any { it.id == id } }
                ?: channels.firstOrNull()?.id

            // If lastChannelId is "b" and the results are "a" and "c", then "a" takes the
            // requester. "selected" marks the channel now playing, not the focused one. onFocused
            // feeds the preview effect, the saved focus target and the column's entry rule in one
            // step.
            items(channels, key = { it.id }) { channel ->
                TvChannelItem(
                    channel = channel,
                    selected = channel.id == currentChannel?.id,
                    onFocused = {
                        focusedChannel = channel
                        lastChannelId = channel.id
                        channelsVisited = true
                    },
                    onClick = { onPlay(channel.id) },
                    modifier = if (channel.id == selectedId) Modifier.focusRequester(channelFocus) else Modifier,
                )
            }
        }

        // The preview pane takes all the width left over after the two fixed-width columns.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = TvSafe.horizontal),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // The surface is composed only while there is a channel and no error. Its ready
                // callback hands the surface to the home view model for playback.
                if (currentChannel != null && playerError == null) {
                    VideoSurface(
                        null,
                        VideoScale.FIT,
                        onSurfaceReady = { home.onSurfaceReady(it) },
                    )
                }
                when {
                    // The branches are checked in order, so an error hides the spinner and prompt.
                    // With a channel but no error, the spinner shows until loading ends and video
                    // is ready. With neither a channel nor an error, the pick-a-channel prompt
                    // shows.
                    playerError != null -> {
                        Text(playerError.orEmpty(), color = XtTextSecondary, fontSize = 16.sp)
                    }
                    currentChannel != null && (isLoading || !videoReady) -> {
                        CircularProgressIndicator(color = XtAccent, strokeWidth = 3.dp)
                    }
                    currentChannel == null -> {
                        Text(stringResource(R.string.tv_pick_channel), color = XtTextSecondary, fontSize = 16.sp)
                    }
                }
            }
            // Shows the focused channel's name ahead of the playing one, so the title follows the
            // D-pad before the debounced preview switches. It is blank when both are null.
            Text(
                (focusedChannel ?: currentChannel)?.name ?: "",
                color = XtText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(stringResource(R.string.tv_ok_fullscreen), color = XtTextSecondary, fontSize = 16.sp)
        }
    }
}

/** One group row: name and channel count, raised while selected. */
@Composable
internal fun TvGroupTile(
    name: String,
    count: Int,
    selected: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its focusRequester and focusProperties apply to the
    // whole row. The clip and background come after tvFocusable, and the padding comes last,
    // inside the background.
    Row(
        modifier
            .fillMaxWidth()
            .tvFocusable(22.dp, 1.03f, onFocused = onFocus, onClick = onClick)
            .clip(RoundedCornerShape(22.dp))
            .background(if (selected) XtSurface2 else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name, color = if (selected) XtText else XtTextSecondary, fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // The count is the size of the group's full channel list, unaffected by the search query.
        Text("$count", color = XtTextSecondary, fontSize = 14.sp)
    }
}
