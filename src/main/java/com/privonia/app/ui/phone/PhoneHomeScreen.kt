package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.InlinePreview
import com.privonia.app.ui.common.Pip
import com.privonia.app.ui.common.PhoneOrientation
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.home.HomeTab
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtTextMuted
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.repository.MundoStreamRepository
import com.privonia.data.repository.PlutoStreamRepository
import com.privonia.data.repository.UltraStreamRepository
import kotlin.math.floor

private val PhoneTabMinWidth = 58.dp

@Composable
fun PhoneHomeScreen(
    onChannelClick: (id: String) -> Unit,
    onVodDetail: (String) -> Unit,
    viewModel: HomeViewModel,
) {
    PhoneOrientation()
    val sessionExpired by viewModel.sessionExpired.collectAsStateWithLifecycle()
    val playback = hiltViewModel<PhonePlaybackViewModel>()
    var resumed by remember { mutableStateOf(false) }
    // The effect also fires on the first resume. The resumed flag skips that pass, so reload and
    // onResumed run only when coming back from the background.
    LifecycleResumeEffect(Unit) {
        if (resumed) {
            // Volvió de segundo plano: recarga si Pip lo pide; luego onResumed.
            if (Pip.shouldReloadOnResume()) viewModel.reload()
            viewModel.onResumed()
        }
        resumed = true
        // The pause hook is required by LifecycleResumeEffect and is intentionally empty.
        onPauseOrDispose { }
    }
    var tab by rememberSaveable { mutableStateOf(PhoneTab.INICIO) }
    // VOD section opened from INICIO; shown over the tab content until back or a tab change.
    var selectedVod by rememberSaveable { mutableStateOf<String?>(null) }
    // Recent LIVE item staged from INICIO; played by the tab effect once LIVE is selected.
    var pendingRecent by remember { mutableStateOf<RecentItem?>(null) }
    // Playback policy by tab: LIVE/ADULT resume a valid stream, MUNDO/PLUTO/ULTRA resume
    // only their own channel, the other tabs pause what a playing tab left behind.
    var prevTab by remember { mutableStateOf(PhoneTab.INICIO) }
    // This also runs on first composition, where tab and prevTab are both INICIO, so nothing is
    // paused. tab is saveable but prevTab is not, so after recreation prevTab restarts at INICIO.
    LaunchedEffect(tab) {
        when (tab) {
            PhoneTab.LIVE -> {
                val pending = pendingRecent
                if (pending != null) {
                    // Cleared before playing, so a later return to LIVE takes the normal resume
                    // path instead of replaying the same item.
                    pendingRecent = null
                    viewModel.playRecent(pending)
                } else {
                    viewModel.selectTab(HomeTab.LIVE)
                    if (viewModel.currentChannel.value != null) {
                        // Resume only a ready stream without error; otherwise reload.
                        if (viewModel.playerError.value == null && viewModel.videoReady.value) {
                            playback.resume()
                        } else {
                            viewModel.reload()
                        }
                    }
                }
            }
            PhoneTab.ADULT -> {
                // The channel is captured before selectTab so it can be compared with the channel
                // left after the switch.
                val before = viewModel.currentChannel.value
                viewModel.selectTab(HomeTab.ADULT)
                // If the channel survived the switch, resume it.
                if (before != null && viewModel.currentChannel.value == before) {
                    playback.resume()
                }
            }
            PhoneTab.MUNDO, PhoneTab.PLUTO, PhoneTab.ULTRA -> {
                val stripChannel = viewModel.currentChannel.value
                // A channel only counts here if its id is a play code of this tab's own
                // repository. A channel from another tab is never resumed.
                val isPlayCode = stripChannel != null && when (tab) {
                    PhoneTab.MUNDO -> MundoStreamRepository.isMundoPlayCode(stripChannel.id)
                    PhoneTab.PLUTO -> PlutoStreamRepository.isPlutoPlayCode(stripChannel.id)
                    else -> UltraStreamRepository.isUltraPlayCode(stripChannel.id)
                }
                if (stripChannel != null && isPlayCode) {
                    // Resume only when the engine is still alive;
                    // error or dead engine → explicit reload
                    if (viewModel.playerError.value == null) {
                        if (viewModel.isEngineOn(stripChannel.id)) playback.resume()
                        else viewModel.reload()
                    } else {
                        viewModel.reload()
                    }
                } else if (prevTab == PhoneTab.LIVE || prevTab == PhoneTab.ADULT ||
                    prevTab == PhoneTab.MUNDO || prevTab == PhoneTab.PLUTO || prevTab == PhoneTab.ULTRA
                ) {
                    // Coming from a playing tab without a channel of this tab: pause what was playing.
                    playback.pause()
                }
            }
            else -> if (prevTab == PhoneTab.LIVE || prevTab == PhoneTab.ADULT ||
                prevTab == PhoneTab.MUNDO || prevTab == PhoneTab.PLUTO || prevTab == PhoneTab.ULTRA
            ) playback.pause()
        }
        // Salir de FUTBOL detiene su stream.
        if (prevTab == PhoneTab.FUTBOL && tab != PhoneTab.FUTBOL) viewModel.stopFutbol()
        // Updated last so every branch above sees the previous tab.
        prevTab = tab
    }
    // Set when a channel is being opened, so leaving the screen for the player keeps playback.
    var openingChannel by remember { mutableStateOf(false) }
    // Pauses playback when the screen leaves composition, unless a channel is being opened.
    DisposableEffect(Unit) { onDispose { if (!openingChannel) playback.pause() } }

    // The ADULT tab exists only while adult content is enabled; if it turns off while
    // that tab is open, fall back to INICIO.
    val adultOn by viewModel.adultEnabled.collectAsStateWithLifecycle()
    // Recomputed only when adultOn changes. ADULT keeps its place in the entry order when present.
    val tabs = remember(adultOn) {
        PhoneTab.entries.filter { it != PhoneTab.ADULT || adultOn }
    }
    LaunchedEffect(adultOn) {
        // Without this, tab would point at a tab missing from the bar while the when below still
        // renders it.
        if (!adultOn && tab == PhoneTab.ADULT) tab = PhoneTab.INICIO
    }

    Column(Modifier.fillMaxSize().background(XtBackground)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The state is copied to a local so the null check smart-casts.
            val openVod = selectedVod
            if (openVod != null) {
                // VOD section opened from INICIO takes the whole content area.
                PhoneVodTab(
                    title = openVod,
                    viewModel = viewModel,
                    onDetail = onVodDetail,
                    onBack = { selectedVod = null },
                )
            } else when (tab) {
                PhoneTab.INICIO ->
                    PhoneHomeTab(viewModel, onVodDetail, { selectedVod = it }) { recent ->
                        // LIVE items are staged and played by the tab effect; the rest open as VOD.
                        if (recent.isLive) {
                            pendingRecent = recent
                            tab = PhoneTab.LIVE
                        } else {
                            onVodDetail(recent.id)
                        }
                    }
                PhoneTab.FUTBOL -> {
                    PhoneFutbolTab(viewModel = viewModel) {
                        openingChannel = true; InlinePreview.channelId = it; onChannelClick(it)
                    }
                }
                PhoneTab.LIVE -> {
                    PhoneLiveTab(vm = viewModel, onPlay = { openingChannel = true; InlinePreview.channelId = it; onChannelClick(it) })
                }
                PhoneTab.ADULT -> {
                    PhoneAdultTab(viewModel = viewModel, onFullscreen = { openingChannel = true; InlinePreview.channelId = it; onChannelClick(it) }, onDetail = onVodDetail)
                }
                PhoneTab.MUNDO -> {
                    PhoneMundoTab(vm = viewModel, onPlay = { openingChannel = true; InlinePreview.channelId = it; onChannelClick(it) })
                }
                PhoneTab.PLUTO -> {
                    PhonePlutoTab(vm = viewModel, onPlay = { openingChannel = true; InlinePreview.channelId = it; onChannelClick(it) })
                }
                PhoneTab.ULTRA -> {
                    PhoneUltraTab(homeViewModel = viewModel, onPlay = { openingChannel = true; InlinePreview.channelId = it; onChannelClick(it) })
                }
                PhoneTab.FEATURED, PhoneTab.MOVIES, PhoneTab.SERIES,
                PhoneTab.KIDS, PhoneTab.ANIME, PhoneTab.EXPLORE ->
                    PhoneVodTab(tab.vodSection!!, viewModel, onVodDetail)
                PhoneTab.PROFILE -> PhoneProfileTab(viewModel, onVodDetail) { openingChannel = true; onChannelClick(it) }
            }
        }

        // Bottom tab bar: scrollable when the tabs don't fit.
        PhoneBottomBar(tabs, tab) { tab = it; selectedVod = null }
    }
    // Session expired: blocking overlay; the button reloads the session.
    if (sessionExpired) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF1B1D22))
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.phone_session_expired_title),
                    color = Color.White, style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.phone_session_expired_message),
                    color = XtTextSecondary, style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = { viewModel.reloadSession() }, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = XtAccent),
                ) {
                    Icon(Icons.Rounded.Refresh, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.phone_reload),
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
                }
            }
        }
    }
}

/**
 * Scrollable bottom tab bar. The selected tab is scrolled into view, and faded edges
 * appear while more tabs are hidden to either side.
 */
@Composable
private fun PhoneBottomBar(
    tabs: List<PhoneTab>,
    selected: PhoneTab,
    onSelect: (PhoneTab) -> Unit,
) {
    BoxWithConstraints(
        Modifier.fillMaxWidth().background(XtBackground)
            .navigationBarsPadding()
            .padding(top = 8.dp, bottom = 10.dp),
    ) {
        val n = tabs.size
        // Equal share when every tab fits at the minimum width; otherwise the width leaves
        // half a tab visible at the edge to hint at scrolling.
        val tabWidth = if (maxWidth >= PhoneTabMinWidth * n.toFloat()) {
            maxWidth / n.toFloat()
        } else {
            // Fallback width when the tabs don't fit: k whole tabs plus half a tab. For example,
            // maxWidth 360dp gives 360 / 58 = 6.2, minus 0.5 floors to k = 5, so each tab is 360 /
            // 5.5 ≈ 65.5dp. The coerceAtLeast(1) keeps k positive on very narrow bars, where the
            // tab width becomes maxWidth / 1.5.
            val k = floor(maxWidth / PhoneTabMinWidth - 0.5f).toInt().coerceAtLeast(1)
            maxWidth / (k + 0.5f)
        }
        val scrollState = rememberScrollState()
        val density = LocalDensity.current
        // Keyed on the tab width too, so a width change, such as rotation, re-centres the
        // selection.
        LaunchedEffect(selected, tabWidth) {
            // Centre the selected tab in the visible strip.
            val index = tabs.indexOf(selected)
            // The selected tab can be missing from the list, for example ADULT after it is
            // filtered out and before the fallback runs. Nothing is scrolled then.
            if (index < 0) return@LaunchedEffect
            val itemPx = with(density) { tabWidth.toPx() }
            val viewportPx = with(density) { maxWidth.toPx() }
            // This is the scroll offset that puts the tab's centre at the viewport's centre. For
            // example, index 3, 150px items and a 900px viewport give 450 + 75 - 450 = 75. The
            // coerceIn keeps the first and last tabs flush with the edges instead of scrolling
            // past them.
            val target = index * itemPx + itemPx / 2f - viewportPx / 2f
            scrollState.animateScrollTo(target.toInt().coerceIn(0, scrollState.maxValue))
        }
        Row(Modifier.horizontalScroll(scrollState)) {
            // Every item gets the same width tabWidth. The row is therefore n × tabWidth wide, and
            // that width decides whether it scrolls.
            for (t in tabs) PhoneBottomItem(t, t == selected, { onSelect(t) }, Modifier.width(tabWidth))
        }
        val fadePx = with(density) { 16.dp.toPx() }
        // The overlay only exists while the row can scroll. Each edge fade is drawn only on a side
        // that still has hidden tabs.
        if (scrollState.canScrollBackward || scrollState.canScrollForward) {
            Box(
                Modifier.matchParentSize().drawWithContent {
                    if (scrollState.canScrollBackward) {
                        // The left fade runs from the background colour to transparent over 16dp.
                        drawRect(
                            Brush.horizontalGradient(listOf(XtBackground, Color.Transparent), endX = fadePx),
                            size = Size(fadePx, size.height),
                        )
                    }
                    if (scrollState.canScrollForward) {
                        // The right fade mirrors it, transparent to background over the last 16dp.
                        drawRect(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, XtBackground),
                                startX = size.width - fadePx,
                                endX = size.width,
                            ),
                            topLeft = Offset(size.width - fadePx, 0f),
                            size = Size(fadePx, size.height),
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun PhoneBottomItem(
    tab: PhoneTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val label = stringResource(tab.label)
    // The item's width comes from the caller's modifier. The 2dp padding sits inside the clipped,
    // clickable area.
    Column(
        modifier.clip(RoundedCornerShape(14.dp))
            .navClick(onClick)
            .padding(horizontal = 2.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pastilla de fondo sólo detrás del ícono elegido; la etiqueta queda debajo.
        Box(
            Modifier.size(width = 48.dp, height = 28.dp)
                .clip(RoundedCornerShape(50))
                .background(if (selected) Color(0x4DFF5B2E) else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                tab.icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = if (selected) XtAccent else XtTextMuted,
            )
        }
        // A single line with ellipsis, because item width can drop to about 58dp.
        Text(
            label,
            color = if (selected) Color(0xFFF5F5F7) else XtTextMuted,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
