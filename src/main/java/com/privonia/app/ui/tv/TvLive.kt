/*
 * Builds the two TV screens for live channels: a three-column browser (groups, channels with
 * search, live preview) and a fullscreen player driven by the remote. In the browser, focus is the
 * main input: focusing a group selects it and refills the channel column, and focusing a channel
 * records it and, after a debounce, asks HomeViewModel to play it in the preview pane. The browser
 * also restores the group and channel of the last watched live channel once groups arrive. The
 * player reads PlayerViewModel flows and layers an info bar, an EPG overlay and a channel side
 * list over the video, each tracked by a local flag. Back removes these layers in a fixed order
 * before leaving the screen.
 */
package com.privonia.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Card
import androidx.tv.material3.ExperimentalTvMaterial3Api
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.common.EpgDot
import com.privonia.app.ui.common.EpgOverlay
import com.privonia.app.ui.common.EpgText
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.common.rememberEpg
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.liveSection
import com.privonia.app.ui.player.PlayerViewModel
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtBackground
import com.privonia.app.ui.theme.xtSurface
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.domain.model.Channel
import com.privonia.domain.model.SearchText
import kotlinx.coroutines.delay

/**
 * Focus must rest on one channel this long before the preview starts. Each focus change restarts
 * the keyed effect and cancels the pending delay, so scrolling quickly through rows does not open
 * a stream for each row.
 */
private const val PREVIEW_DEBOUNCE_MS = 700L

/**
 * Browser screen. Selection and focus are kept as ids in saveable state and turned back into
 * indexes on every recomposition. HomeViewModel owns the actual preview playback.
 */
@Composable
fun TvLiveScreen(
    onPlay: (String) -> Unit,
    goBack: () -> Unit,
    adult: Boolean = false,
    model: HomeViewModel = hiltViewModel(),
) {
    val groups by model.channelGroups.collectAsStateWithLifecycle()
    // Recomputed only when the collected groups or the adult flag change, so group identity
    // stays stable between unrelated recompositions.
    val groupsList = remember(groups, adult) { liveSection(groups, adult) }
    val preview by model.currentChannel.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val videoReady by model.videoReady.collectAsStateWithLifecycle()
    val playerError by model.playerError.collectAsStateWithLifecycle()

    // Stored as a group id rather than an index, so the selection follows its group if the list
    // changes. If there is no id or no match, indexOfFirst gives -1, takeIf turns that into null,
    // and the index falls back to 0. An empty list also gives 0, and getOrNull then makes
    // selectedGroup null.
    var selectedGroupId by rememberSaveable { mutableStateOf<Long?>(null) }
    val selectedGroupIndex = groupsList.indexOfFirst { it.id == selectedGroupId }.takeIf { it >= 0 } ?: 0
    // Plain remember, unlike lastChannelId, so it does not survive saved-state restoration. It is
    // only set by a channel item gaining focus.
    var focusedChannel by remember { mutableStateOf<Channel?>(null) }
    var lastChannelId by rememberSaveable { mutableStateOf<String?>(null) }
    val selectedGroup = groupsList.getOrNull(selectedGroupIndex)
    val groupFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    // Track whether some item in each column holds focus. The columns' focusProperties enter rules
    // read these flags.
    var groupsFocused by remember { mutableStateOf(false) }
    var channelsFocused by remember { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    val channelListState = rememberLazyListState()

    // Stops the preview before leaving, so the browser's stream does not keep playing after the
    // screen is gone.
    BackHandler {
        model.stopPreview()
        goBack()
    }

    // restore the group and channel of the last watched live channel
    LaunchedEffect(groupsList.isNotEmpty()) {
        // Runs once when groups first become non-empty, and only if nothing has been chosen yet,
        // so it never overrides a user choice or restored state. The part before the last '#' acts
        // as a fallback key: "a#7" gives "a", and an id without '#' is compared whole. An exact id
        // match wins. Otherwise the first group that contains a channel with the same prefix is
        // used.
        if (groupsList.isNotEmpty() && selectedGroupId == null && lastChannelId == null) {
            val saved = model.lastLiveChannelId() ?: return@LaunchedEffect
            val sourcePrefix = saved.substringBeforeLast("#")
            val group = groupsList.firstOrNull { g -> g.channels.any { it.id == saved } }
                ?: groupsList.firstOrNull { g -> g.channels.any { it.id.substringBeforeLast("#") == sourcePrefix } }
                ?: return@LaunchedEffect
            selectedGroupId = group.id
            // first{} cannot throw here. A group from the exact match yields a non-null
            // firstOrNull, and a group from the prefix match is known to contain a channel with
            // that prefix.
            lastChannelId = group.channels.firstOrNull { it.id == saved }?.id
                ?: group.channels.first { it.id.substringBeforeLast("#") == sourcePrefix }.id
        }
    }

    // play the channel under focus after a short delay
    LaunchedEffect(focusedChannel?.id) {
        // The effect is keyed on the channel id, so refocusing the same channel does not restart
        // it. Moving to another channel cancels this coroutine during the delay.
        val ch = focusedChannel ?: return@LaunchedEffect
        delay(PREVIEW_DEBOUNCE_MS)
        model.play(ch)
    }

    // move focus into the channel list, retrying until a channel holds focus
    LaunchedEffect(selectedGroup?.id) {
        // Waits 200 ms, then tries up to 15 times, 200 ms apart: about 3 s in total (200 + 14 ×
        // 200). It stops as soon as a channel reports focus. runCatching absorbs the failure when
        // no item carries channelFocus yet, for example before the list is laid out.
        if (selectedGroup != null) {
            delay(200)
            repeat(15) { attempt ->
                if (focusedChannel != null) return@LaunchedEffect
                runCatching { channelFocus.requestFocus() }
                if (attempt < 14) delay(200)
            }
        }
    }

    // when searching, list results across ALL visible live categories
    val allLive = groupsList.flatMap { it.channels }.distinctBy { it.id }
    // A blank query shows the selected group's channels, or nothing when there is no group. A
    // query searches every visible live channel. distinctBy keeps one entry per id, which the
    // id-keyed list below needs, since duplicate keys are not allowed in a LazyColumn.
    val channels = if (search.isBlank()) selectedGroup?.channels.orEmpty()
    else allLive.filter { SearchText.matches(it.name, search) }

    val saved = lastChannelId
    // Decides which row carries channelFocus. The last focused or restored channel is used if it
    // is in the current list, otherwise the first row. For example, a search whose results exclude
    // lastChannelId puts the requester on the first result.
    val selectedChannelId = saved?.takeIf { id -> channels.any { it.id == id } }
        ?: channels.firstOrNull()?.id

    Row(
        Modifier
            .fillMaxSize()
            .background(xtBackground)
            .padding(vertical = TvSafe.vertical),
    ) {
        // column 1 — group list
        // entering the list goes to the selected group while the list holds focus
        LazyColumn(
            Modifier
                .width(250.dp)
                .fillMaxHeight()
                .focusProperties { enter = { if (groupsFocused) groupFocus else FocusRequester.Default } },
            contentPadding = PaddingValues(start = TvSafe.horizontal, end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The header occupies the first list slot. itemsIndexed indexes still count positions
            // in groupsList, so selectedGroupIndex comparisons are unaffected.
            item { SectionGroupsHeader(adult = adult) }
            // Keyed by group id. getOrNull skips drawing a row if the list shrank before this item
            // recomposed. Only the selected row carries groupFocus, which the column's enter rule
            // targets.
            itemsIndexed(groupsList, key = { _, g -> g.id }) { index, _ ->
                TvGroupItem(
                    group = groupsList.getOrNull(index) ?: return@itemsIndexed,
                    selected = selectedGroupIndex == index,
                    modifier = Modifier
                        .focusRequester(if (index == selectedGroupIndex) groupFocus else FocusRequester.Default)
                        .onFocusChanged {
                            // Selecting on focus means moving through groups with the D-pad
                            // immediately swaps column 2 and restarts the channel-focus retry
                            // effect. Right always jumps to the row holding channelFocus.
                            groupsFocused = it.hasFocus
                            if (it.hasFocus) {
                                selectedGroupId = groupsList[index].id
                            }
                        }
                        .focusProperties { right = channelFocus },
                    onFocused = { selectedGroupId = groupsList[index].id },
                ) { selectedGroupId = groupsList[index].id }
            }
        }
        // column 2 — channels
        LazyColumn(
            Modifier
                .width(330.dp)
                .fillMaxHeight()
                .focusProperties { enter = { if (channelsFocused) channelFocus else FocusRequester.Default } },
            state = channelListState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Stable key so the field keeps its state while result rows come and go. On submit it
            // hides the keyboard and moves focus to the result row carrying channelFocus.
            item(key = "search") {
                TvChannelSearchField(
                    value = search,
                    onValueChange = { search = it },
                    onSearch = {
                        keyboard?.hide()
                        runCatching { channelFocus.requestFocus() }
                    },
                )
            }
            // Shown only for a non-blank query with no matches. An empty group with no query shows
            // just the search field.
            if (search.isNotBlank() && channels.isEmpty()) {
                item(key = "empty") {
                    Text(
                        stringResource(R.string.tv_no_channels_with, search),
                        modifier = Modifier.padding(16.dp),
                        style = TvTheme.bodyStrong,
                    )
                }
            }
            // selected marks the channel the preview player is actually showing, which can lag
            // behind the focused one during the debounce.
            items(channels, key = { it.id }) { ch ->
                TvChannelItem(
                    channel = ch,
                    selected = ch.id == preview?.id,
                    modifier = Modifier
                        .focusRequester(if (ch.id == selectedChannelId) channelFocus else FocusRequester.Default)
                        .onFocusChanged {
                            // Setting focusedChannel starts the debounced preview. Setting
                            // lastChannelId moves channelFocus to this row through
                            // selectedChannelId, so the next entry into the column from the right
                            // lands here.
                            channelsFocused = it.hasFocus
                            if (it.hasFocus) {
                                // drives the preview player in column 3
                                focusedChannel = ch
                                lastChannelId = ch.id
                            }
                        },
                    onFocused = { focusedChannel = ch },
                ) {
                    // Recorded before navigating, so the same row is chosen and focused when the
                    // user comes back.
                    lastChannelId = ch.id
                    onPlay(ch.id)
                }
            }
        }
        // column 3 — live preview of the focused channel
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp, end = TvSafe.horizontal),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed 16:9 black frame, so the layout does not jump while the stream's size is
            // unknown.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // The surface exists only while something is previewing without error. On error it
                // is removed and replaced by the message below.
                if (preview != null && playerError == null) {
                    VideoSurface(
                        videoAspect = null,
                        scale = VideoScale.FIT,
                        onSurfaceReady = { model.onSurfaceReady(it) },
                    )
                }
                when {
                    // Order matters: an error wins over the spinner, and the spinner shows until
                    // loading ends and video is ready. The placeholder shows only when nothing was
                    // ever played. A ready stream gets no overlay.
                    playerError != null -> Text(playerError ?: "", color = xtTextSecondary, fontSize = 16.sp)
                    preview != null && (loading || !videoReady) -> CircularProgressIndicator(color = xtAccent, strokeWidth = 3.dp)
                    preview == null -> Text(
                        stringResource(R.string.tv_pick_channel),
                        color = xtTextSecondary,
                        fontSize = 16.sp,
                    )
                }
            }
            // The title follows focus at once, before the debounced preview switches. It falls
            // back to the playing channel when nothing is focused.
            val active = focusedChannel ?: preview
            Text(
                active?.name.orEmpty(),
                color = xtText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                stringResource(R.string.tv_ok_fullscreen),
                color = xtTextSecondary,
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * One 64 dp channel row: logo, name, EPG dot, and an accent dot when selected. The caller's
 * modifier is applied first, so its focus requester and focus listener wrap the tvFocusable
 * behaviour.
 */
@Composable
fun TvChannelItem(
    channel: Channel,
    selected: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .height(64.dp)
            .tvFocusable(12.dp, 1.03f, onFocused = onFocused, onClick = onClick)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) xtSurface2 else xtSurface)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo is fitted into a fixed 64×40 dp box, so rows line up whatever the image size.
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = null,
            modifier = Modifier.size(64.dp, 40.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            channel.name,
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
            color = xtText,
            fontSize = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The EPG lookup is passed the channel name, not its id, matching the rememberEpg call in
        // the player.
        EpgDot(channel.name, modifier = Modifier.padding(end = 10.dp))
        // The selected state is shown twice, by the darker surface and this small accent dot.
        if (selected) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(xtAccent),
            )
        }
    }
}

/**
 * Fullscreen TV live player, driven by the remote:
 *  - the info bar shows on entry and after zapping and hides itself after 4 s; OK toggles it.
 *  - Up/Down and Channel Up/Down zap to the previous/next channel.
 *  - Left opens the channel list of the current group, Right toggles the EPG.
 *  - Back closes the EPG, then the channel list, then the info bar, then leaves.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun TvLivePlayerScreen(
    onBack: () -> Unit,
    model: PlayerViewModel = hiltViewModel(),
) {
    // All of these values come from PlayerViewModel flows. The flags below are local UI state that
    // the remote key handlers change.
    val channel by model.channel.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val videoReady by model.player.videoReady.collectAsStateWithLifecycle()
    val bandwidthBps by model.player.bandwidthBps.collectAsStateWithLifecycle()
    val videoAspect by model.videoAspect.collectAsStateWithLifecycle()
    val videoScale by model.scale.collectAsStateWithLifecycle()
    val channelList by model.groupChannels.collectAsStateWithLifecycle()
    val channelGroupName by model.groupName.collectAsStateWithLifecycle()

    // Info bar visibility — shown on entry, toggled with OK.
    // Channel-list side page — opened with Left.
    var showInfoBar by remember { mutableStateOf(true) }
    // Only one of the list and the info bar is shown at a time. Opening the list hides the bar,
    // and the bar's visibility also excludes the list.
    var showChannelList by remember { mutableStateOf(false) }
    // rootFocus is on the Box whose key handler zaps and opens panels. listFocus sits on the card
    // of the playing channel in the side list.
    val rootFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }

    var showEpg by remember { mutableStateOf(false) }
    // EPG is fetched by channel name. nowTitle is derived on each recomposition for the info bar.
    val epg = rememberEpg(channel?.name)
    val nowTitle = EpgText.nowTitle(epg)
    // Same priority order as the Back branch of the root Box's preview key handler, so whichever
    // path handles Back closes the topmost layer first. While there is an error the info-bar step
    // is skipped and Back leaves directly.
    BackHandler {
        when {
            showEpg -> showEpg = false
            showChannelList -> { showChannelList = false; runCatching { rootFocus.requestFocus() } }
            showInfoBar && error == null -> showInfoBar = false
            else -> onBack()
        }
    }

    // Auto-hide info bar after 4s. Reset timer when channel changes.
    LaunchedEffect(showInfoBar, channel?.id, showChannelList) {
        if (showInfoBar && !showChannelList) {
            delay(4000)
            showInfoBar = false
        }
    }

    // Focus root so DPAD/OK work immediately.
    LaunchedEffect(Unit) {
        // Short delay before requesting focus. runCatching ignores a failure if the Box is not yet
        // attached.
        delay(200); runCatching { rootFocus.requestFocus() }
    }
    LaunchedEffect(showChannelList) {
        // Moves focus to the playing channel's card. If that channel is not in channelList, no
        // card holds listFocus and the request fails silently.
        if (showChannelList) {
            delay(150); runCatching { listFocus.requestFocus() }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Back is consumed at preview level; the action runs on key up.
            .onPreviewKeyEvent { ev ->
                if (ev.key != Key.Back) return@onPreviewKeyEvent false
                // Back key-down is also consumed (true below), but only key-up acts, so one press
                // triggers exactly one step.
                if (ev.type == KeyEventType.KeyUp) {
                    when {
                        showEpg -> showEpg = false
                        showChannelList -> {
                            showChannelList = false
                            runCatching { rootFocus.requestFocus() }
                        }
                        showInfoBar && error == null -> showInfoBar = false
                        else -> onBack()
                    }
                }
                true
            }
            .focusRequester(rootFocus)
            .onKeyEvent { ev ->
                if (showChannelList) return@onKeyEvent false
                // Only key-down is handled. Key-up events are left for others.
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (ev.key) {
                    Key.DirectionUp, Key.ChannelUp -> {
                        // Up or Channel Up moves one channel back and Down moves one forward. Both
                        // show the info bar so the new channel's details are visible.
                        model.zap(-1)
                        showInfoBar = true
                        true
                    }
                    Key.DirectionDown, Key.ChannelDown -> {
                        model.zap(1)
                        showInfoBar = true
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // OK shows the info bar; OK when shown hides it.
                        showInfoBar = !showInfoBar
                        true
                    }
                    // Left closes the bar and the EPG while opening the list, so only the side
                    // page remains on screen.
                    Key.DirectionLeft -> { showChannelList = true; showInfoBar = false; showEpg = false; true }
                    // Right is consumed even when there is no EPG data, but toggles the overlay
                    // only when programmes exist.
                    Key.DirectionRight -> { if (epg.isNotEmpty()) { showEpg = !showEpg; showInfoBar = false }; true }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Video surface — kept mounted (only hidden during errors).
        if (error == null) {
            // Aspect and scale come from the model, unlike the preview pane, which passes a null
            // aspect and FIT.
            VideoSurface(
                videoAspect = videoAspect,
                scale = videoScale,
                onSurfaceReady = { model.onSurfaceReady(it) }
            )
        }

        // Loading indicator with live bitrate readout.
        if (error == null && !videoReady) {
            // Shown until the player reports video ready. Integer division turns bandwidthBps
            // 2,500,000 into "2500". Zero or negative shows the connecting text instead.
            Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = xtAccent, strokeWidth = 4.dp)
                Text(
                    if (bandwidthBps <= 0L) stringResource(R.string.tv_connecting)
                    else "${bandwidthBps / 1000} KB/s",
                    color = xtTextSecondary,
                    fontSize = 18.sp,
                )
            }
        }

        // ── Info bar (bottom, toggled with OK) ──
        AnimatedVisibility(
            visible = showInfoBar && !showChannelList && error == null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Visible only with no error and the side list closed. It gets the group name and the
            // current programme title along with the EPG list.
            PlayerInfoBar(
                channel = channel,
                nowTitle = nowTitle,
                epg = epg,
                groupName = channelGroupName,
            )
        }

        // The overlay is hidden while the side list is open, so the two never overlap.
        if (showEpg && !showChannelList) {
            EpgOverlay(
                channelName = channel?.name.orEmpty(),
                programs = epg,
                onClose = { showEpg = false },
                false,
            )
        }

        // ── Channel-list side page (left) — opens via Left ──
        AnimatedVisibility(
            visible = showChannelList,
            modifier = Modifier.align(Alignment.CenterStart),
            enter = slideInHorizontally(initialOffsetX = { -it }) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { -it }) + fadeOut(),
        ) {
            // Fixed-width panel on the left edge, padded by the TV safe insets.
            Column(
                Modifier
                    .width(400.dp)
                    .fillMaxHeight()
                    .background(Color(0xF00A0A0D))
                    .padding(
                        start = TvSafe.horizontal,
                        top = TvSafe.vertical,
                        end = 16.dp,
                        bottom = TvSafe.vertical,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Falls back to a generic title when the group name is blank.
                Text(channelGroupName.ifBlank { stringResource(R.string.tv_channels) },
                    color = xtText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 12.dp),
                )

                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Picking a card plays it through the model, closes the list, shows the info
                    // bar for the new channel, and returns focus to the root so the remote keys
                    // work again.
                    items(channelList, key = { it.id }) { ch ->
                        Card(
                            onClick = {
                                model.play(ch)
                                showChannelList = false
                                showInfoBar = true
                                runCatching { rootFocus.requestFocus() }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (ch.id == channel?.id) Modifier.focusRequester(listFocus) else Modifier),
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                // The playing channel is marked by accent colour and bold weight.
                                Text(
                                    ch.name,
                                    color = if (ch.id == channel?.id) xtAccent else xtText,
                                    fontSize = 17.sp,
                                    fontWeight = if (ch.id == channel?.id) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                EpgDot(ch.name)
                            }
                        }
                    }
                }
            }
        }

        // Error panel
        if (error != null) {
            // Replaces the video surface. Retry is focused after a short delay and again whenever
            // the error text changes. Because the requester is remembered inside this block, it is
            // recreated each time the panel appears.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(20.dp))
                    .background(xtSurface)
                    .padding(horizontal = 40.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error ?: "", color = xtText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.tv_try_other_channel), color = xtTextSecondary, fontSize = 16.sp)
                val retryFocus = remember { FocusRequester() }
                LaunchedEffect(error) { delay(150); runCatching { retryFocus.requestFocus() } }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Retry asks the model to reload. Exit calls onBack directly, bypassing the
                    // layered Back order.
                    TvButton(
                        text = stringResource(R.string.tv_retry),
                        primary = true,
                        focusRequester = retryFocus,
                        onClick = { model.reload() },
                    )
                    TvButton(text = stringResource(R.string.tv_exit), primary = false, onClick = onBack)
                }
            }
        }
    }
}

/** Full-width search input for the TV channel list. */
@Composable
private fun TvChannelSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    // Passes the value, change and submit callbacks straight through to TvSearchInput, fixing only
    // the placeholder, width, height and text size.
    TvSearchInput(
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.tv_search_channel),
        onSearch = onSearch,
        modifier = Modifier.fillMaxWidth(),
        height = 54.dp,
        fontSize = 17.sp,
    )
}

/** Text styles of the TV live screens. */
internal object TvTheme {
    val bodyStrong = TextStyle(color = xtTextSecondary, fontSize = 16.sp)
}

/** One group row of the live browser: accent surface and bold text when selected. */
@Composable
internal fun TvGroupItem(
    group: ChannelGroup,
    selected: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    Text(
        text = group.name,
        fontSize = 17.sp,
        color = if (selected) xtText else xtTextSecondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .fillMaxWidth()
            .tvFocusable(22.dp, 1.03f, onFocused = onFocused, onClick = onClick)
            .clip(RoundedCornerShape(22.dp))
            .background(if (selected) xtSurface2 else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
