/*
 * Builds a three-column TV screen: a list of groups, a searchable list of the active group's
 * channels, and a preview panel driven by HomeViewModel. Picking a group swaps the channel list,
 * and a retrying effect then pushes focus into it. Once focus rests on a channel row for a short
 * debounce, home.play starts the preview, whose state flows back through currentChannel, loading,
 * videoReady and playerError. Shared FocusRequesters and two enable flags decide which row takes
 * focus when D-pad navigation enters each column, and TvSearchField hands focus onward on the IME
 * search action or Down.
 */
package com.privonia.app.ui.tv

import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.SoftwareKeyboardController
import android.view.KeyEvent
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.pluto.PlutoViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtSurface
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.model.Channel
import com.privonia.domain.model.SearchText
import kotlinx.coroutines.delay

/**
 * Milliseconds that focus must stay on one channel before its preview starts; moving on sooner
 * cancels the pending start.
 */
private const val PLUTO_PREVIEW_DEBOUNCE_MS = 700L

@Composable
fun TvPlutoScreen(
    onPlay: (String) -> Unit,
    goBack: () -> Unit,
    plutoViewModel: PlutoViewModel = hiltViewModel(),
    home: HomeViewModel = hiltViewModel(),
) {
    val groups by plutoViewModel.groups.collectAsStateWithLifecycle()
    val currentChannel by home.currentChannel.collectAsStateWithLifecycle()
    val loading by home.loading.collectAsStateWithLifecycle()
    val videoReady by home.videoReady.collectAsStateWithLifecycle()
    val playerError by home.playerError.collectAsStateWithLifecycle()

    // Saved across recreation; null means no group was picked, which still shows the first group
    // through groupIndex.
    var selectedGroupId by rememberSaveable { mutableStateOf<Long?>(null) }
    // indexOfFirst gives -1 for a null or vanished id, and takeIf turns that into 0, so the first
    // group is active by default; with an empty list activeGroup below becomes null.
    val groupIndex = groups.indexOfFirst { it.id == selectedGroupId }.takeIf { it >= 0 } ?: 0
    // Last channel row that gained focus; kept only in memory and left set after focus moves to
    // another column.
    var focusedChannel by remember { mutableStateOf<Channel?>(null) }
    // Saved id of the last focused or clicked channel; it wins the focus target only while it is
    // present in the visible list.
    var selectedChannelId by rememberSaveable { mutableStateOf<String?>(null) }
    val activeGroup = groups.getOrNull(groupIndex)
    val channelFocus = remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    // Both flags start false, so the first entry into either column uses default focus; they turn
    // true once a channel row is focused.
    var groupsFocusEnabled by remember { mutableStateOf(false) }
    var channelsFocusEnabled by remember { mutableStateOf(false) }
    var searchText by rememberSaveable { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current

    // Stops the running preview before leaving, so playback does not outlive the screen.
    BackHandler {
        home.stopPreview()
        goBack()
    }

    // Start the preview only once focus has rested on a channel for a moment.
    LaunchedEffect(focusedChannel?.id) {
        // The effect restarts on every change of focused channel id, cancelling the earlier delay.
        // With rows passed every 300 ms nothing plays; only a rest of at least 700 ms reaches
        // home.play.
        val ch = focusedChannel ?: return@LaunchedEffect
        delay(PLUTO_PREVIEW_DEBOUNCE_MS)
        home.play(ch)
    }

    // Keep trying to move focus into the channel list until a channel holds it.
    LaunchedEffect(activeGroup?.id) {
        if (activeGroup == null) return@LaunchedEffect
        repeat(15) {
            delay(200)
            if (focusedChannel != null) return@LaunchedEffect
            // requestFocus throws while channelFocus is not yet attached to a composed row;
            // runCatching swallows that so the next attempt can run.
            runCatching { channelFocus.requestFocus() }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(XtBackground)
            .padding(vertical = TvSafe.vertical),
    ) {
        LazyColumn(
            modifier = Modifier
                .width(250.dp)
                .fillMaxHeight()
                .focusProperties {
                    // When enabled, D-pad entry into this column lands on the active group row
                    // that holds groupFocus instead of the default target.
                    enter = {
                        if (groupsFocusEnabled) groupFocus else FocusRequester.Default
                    }
                },
            contentPadding = PaddingValues(start = TvSafe.horizontal, end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                Text(
                    "PLUTO TV",
                    color = XtText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            itemsIndexed(groups, key = { _, group -> group.id }) { index, group ->
                val selected = groups.getOrNull(index)?.id == selectedGroupId
                // Clamped at the end: with 3 groups, index 2 gives nextIdx 2, so Down on the last
                // group keeps it selected.
                val nextIdx = if (index + 1 >= groups.size) groups.lastIndex else index + 1
                TextButton(
                    onClick = {
                        selectedGroupId = group.id
                        groupsFocusEnabled = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(if (index == groupIndex) groupFocus else FocusRequester())
                        .onPreviewKeyEvent { e ->
                            if (e.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                            // Acts on key release only; press events return false and go on to
                            // default handling. A handled release returns true to consume it.
                            when (e.nativeKeyEvent.keyCode) {
                                KeyEvent.KEYCODE_DPAD_DOWN -> {
                                    // Changing selectedGroupId changes activeGroup, which swaps
                                    // the channel list and restarts the focus-retry effect.
                                    selectedGroupId = groups.getOrNull(nextIdx)?.id
                                    true
                                }
                                KeyEvent.KEYCODE_DPAD_UP -> {
                                    // Clamped at the top, so Up on the first group reselects index
                                    // 0.
                                    val prev = if (index == 0) 0 else index - 1
                                    selectedGroupId = groups.getOrNull(prev)?.id
                                    true
                                }
                                // Commits this group, stops column entry from returning to it, and
                                // moves focus straight to the channel list.
                                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    selectedGroupId = group.id
                                    groupsFocusEnabled = false
                                    runCatching { channelFocus.requestFocus() }
                                    true
                                }
                                else -> false
                            }
                        }
                        .background(
                            if (selected) XtSurface else Color.Transparent,
                            RoundedCornerShape(10.dp),
                        ),
                ) {
                    Text(
                        group.name,
                        color = if (selected) XtAccent else XtText,
                        fontSize = 16.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                }
            }
        }

        LazyColumn(
            modifier = Modifier
                .width(330.dp)
                .fillMaxHeight()
                .focusProperties {
                    enter = {
                        if (channelsFocusEnabled) channelFocus else FocusRequester.Default
                    }
                },
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            state = rememberLazyListState(),
        ) {
            // A non-blank query searches every group's channels, de-duplicated by id so each lazy
            // key stays unique; a blank query yields null and falls back to the active group.
            val searchMatches = if (searchText.isBlank()) {
                null
            } else {
                groups.flatMap { it.channels }
                    .distinctBy { it.id }
                    .filter { SearchText.matches(it.name, searchText) }
            }
            // Empty when there is no active group and no query.
            val baseList = searchMatches ?: (activeGroup?.channels ?: emptyList())
            // The field gets channelFocus only to request it; the requester stays attached to the
            // preferred channel row.
            item(key = "search") {
                TvSearchField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    onDown = {
                        runCatching { channelFocus.requestFocus() }
                        true
                    },
                    focusRequester = channelFocus,
                    keyboard = keyboard,
                )
            }
            // The no-results line appears only for a non-blank query, never for an empty group.
            if (searchText.isNotBlank() && baseList.isEmpty()) {
                item(key = "empty") {
                    Text(
                        text = "Sin resultados",
                        color = XtTextSecondary,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
            // Example: saved id "a" with results ["b", "c"] gives "b"; with an empty list
            // preferredId is null and no row gets channelFocus.
            val preferredId = selectedChannelId?.takeIf { id ->
                baseList.any { it.id == id }
            } ?: baseList.firstOrNull()?.id
            items(baseList, key = { it.id }) { ch ->
                val selected = ch.id == preferredId
                // Clicking both records the selection and hands the channel id to onPlay.
                TextButton(
                    onClick = {
                        selectedChannelId = ch.id
                        onPlay(ch.id)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(if (selected) channelFocus else FocusRequester())
                        .onFocusChanged { state ->
                            if (state.isFocused) {
                                // Focusing a row records it as selected and enables focus entry to
                                // this column and to the selected group. Setting focusedChannel
                                // also starts the debounced preview.
                                selectedChannelId = ch.id
                                channelsFocusEnabled = true
                                groupsFocusEnabled = true
                                focusedChannel = ch
                            }
                        }
                        .background(
                            when {
                                // Both the playing channel and the focused channel get the surface
                                // background, so two rows can be highlighted during the debounce.
                                currentChannel?.id == ch.id -> XtSurface
                                focusedChannel?.id == ch.id -> XtSurface
                                else -> Color.Transparent
                            },
                            RoundedCornerShape(10.dp),
                        ),
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            ch.name,
                            color = if (selected) XtAccent else XtText,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        // Preview
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = TvSafe.horizontal),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // The video surface exists only while a channel is set and no error is shown; its
                // surface is passed to home.onSurfaceReady.
                if (currentChannel != null && playerError == null) {
                    VideoSurface(null, VideoScale.FIT, onSurfaceReady = { home.onSurfaceReady(it) })
                }
                when {
                    // The branches are checked in order, so an error replaces the spinner; once
                    // the video is ready with no error, no overlay is drawn.
                    playerError != null -> Text(
                        playerError ?: "",
                        color = XtTextSecondary,
                        fontSize = 16.sp,
                    )
                    // The spinner stays up while loading or until the first frame is reported
                    // ready.
                    currentChannel != null && (loading || !videoReady) -> CircularProgressIndicator(
                        color = XtAccent,
                        strokeWidth = 3.dp,
                    )
                    currentChannel == null -> Text(
                        stringResource(R.string.tv_pick_channel),
                        color = XtTextSecondary,
                        fontSize = 16.sp,
                    )
                }
            }
            // Prefers the focused channel, so the title updates during the debounce before the
            // preview switches; empty when neither is set.
            Text(
                text = (focusedChannel ?: currentChannel)?.name.orEmpty(),
                color = XtText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(R.string.tv_ok_fullscreen),
                color = XtTextSecondary,
                fontSize = 16.sp,
            )
        }
    }
}

/** Channel search field: the IME's search and the Down key hand the focus to [focusRequester]. */
@Composable
internal fun TvSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onDown: () -> Boolean,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    // onSearch hides the software keyboard when one is available, then moves focus to the given
    // requester, ignoring the failure if it is not attached.
    TvSearchInput(
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.tv_search_channel),
        onSearch = {
            keyboard?.hide()
            runCatching { focusRequester.requestFocus() }
        },
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent {
            // The && chain calls onDown only for a Down key press, and its result decides whether
            // the event is consumed; the caller here always returns true.
            it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown && onDown()
        },
    )
}
