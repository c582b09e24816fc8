/*
 * Builds the two TV home pieces: a side rail of destinations and the home screen behind it, plus
 * the poster cards its rows use. The rail keeps its selected entry centred with a scroll state and
 * a centring bring-into-view rule, and it sends focus entering the rail to the selected entry.
 * TvHomeContent collects the HomeViewModel flows and derives a rotating hero from banners, or from
 * section items when there are none. It keeps shared state (locked hero, preview channel, saved
 * focus key, focus flags) that the rows read and write through callbacks. A timed effect retries
 * initial focus until the first key press, and a second effect starts or stops the channel preview
 * behind the hero.
 */
package com.privonia.app.ui.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtOnSurface
import com.privonia.app.ui.theme.XtOnSurfaceMuted
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtBackground
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.domain.model.Channel
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.privonia.app.ui.common.PlatformPosterBadge
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.scoreColor
import com.privonia.data.seed.VodItem

/**
 * Rail width when collapsed; the expanded width is 220dp, and animateContentSize animates the
 * change between the two.
 */
private val TV_RAIL_COLLAPSED = 76.dp

@Composable
internal fun TvRail(
    modifier: Modifier = Modifier,
    dest: TvDest,
    adultEnabled: Boolean,
    expanded: Boolean,
    focusRequester: FocusRequester,
    onFocusRail: (Boolean) -> Unit,
    onSelect: (TvDest) -> Unit,
) {
    // onFocusChanged reports whether any rail child holds focus. The enter rule sends focus that
    // arrives from outside to the requester that only the selected row carries. focusGroup makes
    // the rail a single unit for directional moves.
    Column(
        modifier
            .fillMaxHeight()
            .animateContentSize()
            .width(if (expanded) 220.dp else TV_RAIL_COLLAPSED)
            .background(
                if (expanded) {
                    Brush.horizontalGradient(listOf(Color(0xFC0A0A0D), Color(0xF20A0A0D)))
                } else {
                    Brush.horizontalGradient(listOf(XtBackground, XtBackground))
                },
            )
            .padding(horizontal = 12.dp, vertical = TvSafe.vertical)
            .onFocusChanged { onFocusRail(it.hasFocus) }
            // When focus enters the rail as a group, go to the selected item.
            .focusProperties { enter = { focusRequester } }
            // Treat the rail as one focus group.
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Compact logo (top-left).
        Row(
            Modifier.padding(start = 6.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_mark), contentDescription = "EpicTV",
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)),
            )
            AnimatedVisibility(expanded, enter = fadeIn(), exit = fadeOut()) {
                Text("EpicTV", style = MaterialTheme.typography.titleMedium, color = XtAccent)
            }
        }
        // Icon list. It scrolls programmatically so the current item sits
        // centred in the viewport.
        val scroll = rememberScrollState()
        val scope = rememberCoroutineScope()
        val density = LocalDensity.current
        // Viewport height in pixels, written by onSizeChanged on the scrolling box below and read
        // by centerOn. It starts at 0 until the first layout.
        val railHeightPx = remember { mutableStateOf(0) }
        // ADULT is listed only when adultEnabled is true. Every other destination is always
        // listed.
        val items = TvDest.entries.filter { it != TvDest.ADULT || adultEnabled }

        // railHeightPx.value is keyed so that centring runs again once the viewport has a real
        // height, not the initial 0. items.size is keyed so it also reruns when the ADULT entry
        // appears or disappears.
        LaunchedEffect(dest, railHeightPx.value, items.size) {
            // If dest is not among the listed items (for example ADULT while adultEnabled is
            // false), indexOf returns -1 and coerceAtLeast(0) centres on the first item instead.
            centerOn(density, scroll, scope, railHeightPx, items.indexOf(dest).coerceAtLeast(0), false)
        }

        // weight(1f) gives this box all the rail height left under the logo row, and that height
        // becomes the viewport used for centring.
        Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { railHeightPx.value = it.height }, contentAlignment = Alignment.Center) {
            // While focus moves between rows, the scroll column uses CenterBringIntoView, so a
            // newly focused row is scrolled to the middle and not just to the nearest edge.
            CompositionLocalProvider(LocalBringIntoViewSpec provides CenterBringIntoView) {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(scroll).padding(vertical = RAIL_PAD),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    items.forEachIndexed { _, d ->
                        val sel = d == dest
                        // One horizontal icon layout for both collapsed and
                        // expanded states; only the label's presence changes.
                        //
                        // Only the selected item carries the rail's focus requester.
                        val rowBase = Modifier.fillMaxWidth().height(42.dp)
                        val rowMod = if (sel) rowBase.focusRequester(focusRequester) else rowBase
                        // The selected item gets a surface tint and an accent icon.
                        val onRailSelect = remember(onSelect, d) { { onSelect(d) } }
                        // The 21dp passed to tvFocusable equals the clip radius, half of the 42dp
                        // row height, so both describe the same pill shape. tvFocusable comes
                        // before clip and background in the chain.
                        Row(
                            rowMod.tvFocusable(21.dp, 1.04f, onClick = onRailSelect)
                                .clip(RoundedCornerShape(21.dp))
                                .background(if (sel) XtSurface2 else Color.Transparent)
                                .padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label string doubles as the icon's content description, so the
                            // collapsed rail, which hides the text, still exposes a readable name.
                            Icon(d.icon, contentDescription = stringResource(d.labelRes), modifier = Modifier.size(24.dp), tint = if (sel) XtAccent else XtTextSecondary)
                            AnimatedVisibility(expanded, enter = fadeIn(), exit = fadeOut()) {
                                Text(stringResource(d.labelRes), style = MaterialTheme.typography.labelMedium, maxLines = 1, color = if (sel) XtOnSurface else XtOnSurfaceMuted, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, modifier = Modifier.padding(start = 14.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Vertical inset of the scrolling rail column. */
private val RAIL_PAD = 24.dp

/** Brings a child into view by centring it in its container. */
private val CenterBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {
    // Returns how far to scroll so the child's centre meets the container's centre. With offset
    // 300, size 42 and container 600 it gives 300 + 21 - 300 = 21. A child above the centre gives
    // a negative distance, which scrolls the other way.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        offset + size / 2f - containerSize / 2f
}

// Home content: collects the home feeds, builds the hero pool, rotates the
// banner, moves initial focus, previews a channel and lays out the hero panel
// and the rows.
@Composable
internal fun TvHomeContent(
    model: HomeViewModel,
    focusRequester: FocusRequester,
    onOpenChannel: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state.
    val sections by model.vodSections.collectAsStateWithLifecycle()
    val curated by model.curated.collectAsStateWithLifecycle()
    val recents by model.recents.collectAsStateWithLifecycle()
    val banners by model.banners.collectAsStateWithLifecycle()
    val heroReady by model.heroReady.collectAsStateWithLifecycle()
    val channelGroups by model.channelGroups.collectAsStateWithLifecycle()
    // Live row source: the first channel group only, capped at 20 channels. It is an empty list
    // when there are no groups.
    val liveChannels = channelGroups.firstOrNull()?.channels.orEmpty().take(20)

    // Until banners exist or heroReady is true, the pool stays empty, so the fallback from
    // sections cannot flash in before real banners arrive. Banner meta joins only the non-blank
    // parts: year "2021" with blank tags gives "2021", and both parts set give "2021 · tags".
    val heroes = remember(banners, sections, heroReady) {
        if (banners.isEmpty() && !heroReady) {
            emptyList()
        } else {
            banners.map { banner ->
                TvHeroInfo(
                    banner.name,
                    listOf(banner.year, banner.tags).filter { it.isNotBlank() }.joinToString(" · "),
                    banner.description,
                    banner.backdropUrl,
                    banner.contentId,
                )
            }.ifEmpty {
                // Fallback pool: up to 4 items from each section, kept only if the backdrop, or
                // the poster when the backdrop is null, is non-blank. Items are deduplicated by
                // contentId and capped at 6. A blank but non-null backdropUrl drops an item even
                // if it has a poster, because the elvis only falls back on null.
                sections.flatMap { section -> section.items.take(4) }
                    .filter { !(it.backdropUrl ?: it.posterUrl).isNullOrBlank() }
                    .distinctBy { it.contentId }
                    .take(6).map { it.toHero() }
            }
        }
    }
    var heroPage by remember { mutableStateOf(0) }
    // Restarts only when the pool size changes. With 1 or 0 heroes the loop never runs. With 3
    // heroes the page goes 0, 1, 2, 0 every 8 seconds.
    LaunchedEffect(heroes.size) {
        while (heroes.size > 1) {
            delay(8_000); heroPage = (heroPage + 1) % heroes.size
        }
    }
    // heroPage is not reset when the pool shrinks, so it is wrapped here: page 4 with 3 heroes
    // shows index 1. coerceAtLeast(1) avoids a modulo by zero on an empty pool, where getOrNull
    // then gives null.
    val spotlight = heroes.getOrNull(heroPage % heroes.size.coerceAtLeast(1))

    var lockedHero by remember { mutableStateOf<TvHeroInfo?>(null) }
    // A hero locked by the rows overrides the rotating spotlight. If the locked hero has no image,
    // it borrows the spotlight's current image, so the backdrop never goes blank.
    val heroInfo = when (val locked = lockedHero) {
        null -> spotlight
        else -> if (locked.imageUrl == null) locked.copy(imageUrl = spotlight?.imageUrl) else locked
    }
    var heroButtonsFocused by remember { mutableStateOf(false) }
    // Set by the first key event anywhere on the screen; ends the initial
    // focus retries.
    var userHasNavigated by remember { mutableStateOf(false) }
    // True while focus is inside the rows area.
    var contentHasFocus by remember { mutableStateOf(false) }
    // Saved focus key handed to the rows.
    var lastFocusedItemKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Key of the first row: recents, live channels or the first non-empty section.
    val firstRowKey = when {
        recents.isNotEmpty() -> "rec"
        liveChannels.isNotEmpty() -> "live"
        else -> sections.firstOrNull { it.items.isNotEmpty() }?.title
    }
    val heroPlayButtonFocus = remember { FocusRequester() }

    // Until the user navigates, retry moving initial focus to the hero play
    // button (or to the first row when the hero has no content).
    val bannerHasTitle = spotlight?.contentId != null
    // Restarts whenever the first row or hero availability changes. With neither present there is
    // nothing to focus, so it exits at once. The retries cover at most about 4 seconds.
    LaunchedEffect(firstRowKey, bannerHasTitle) {
        if (firstRowKey == null && !bannerHasTitle) return@LaunchedEffect
        // 20 attempts × 200ms.
        repeat(20) {
            delay(200)
            if (heroButtonsFocused || userHasNavigated) return@LaunchedEffect
            // Leave focus inside the rows when there is no hero button.
            if (contentHasFocus && !bannerHasTitle) return@LaunchedEffect
            // requestFocus throws when its requester is not attached to a node yet, which happens
            // while the button or row is still being composed. runCatching drops that failure so
            // the next retry can try again.
            runCatching {
                if (bannerHasTitle)
                    heroPlayButtonFocus.requestFocus()
                else
                    focusRequester.requestFocus()
            }
        }
    }

    // ── Background video preview ───────────────────────────
    // Channel to preview behind the hero. After 800 ms it is played through
    // `model.play(channel)`; clearing it calls `model.stopPreview()`.
    val previewChannel = remember { mutableStateOf<Channel?>(null) }
    val currentPlayingChannel by model.currentChannel.collectAsStateWithLifecycle()
    val playerError by model.playerError.collectAsStateWithLifecycle()
    // Keyed on the channel id, so moving to another channel cancels the pending delay, and only a
    // channel held for 800 ms is played. The first run, with no channel, also calls stopPreview.
    LaunchedEffect(previewChannel.value?.id) {
        val target = previewChannel.value
        if (target == null) {
            model.stopPreview()
            return@LaunchedEffect
        }
        delay(800)
        model.play(target)
    }
    val videoReady by model.videoReady.collectAsStateWithLifecycle()
    // The video replaces the backdrop only once the player's current channel is the previewed one
    // and no player error is reported. Otherwise the hero image stays visible.
    val showPreviewVideo =
        previewChannel.value != null && currentPlayingChannel?.id == previewChannel.value?.id && playerError == null
    // Any key event marks the user as having navigated.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent { userHasNavigated = true; false }) {
        if (showPreviewVideo) {
            // Live preview video.
            VideoSurface(
                null,
                VideoScale.ZOOM,
                { surfaceView ->
                    model.onSurfaceReady(surfaceView)
                },
            )
            // Shown over the video area until videoReady turns true.
            if (!videoReady) {
                // Small spinner until the video is ready.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 120.dp, end = 240.dp),
                    color = xtAccent,
                    strokeWidth = 3.dp,
                )
            }
        } else {
            // Backdrop image when no preview video is shown.
            AsyncImage(
                model = heroInfo?.imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Horizontal dim — left darker, right transparent.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to xtBackground, 0.55f to xtBackground.copy(alpha = 0.6f),
                    1f to Color.Transparent,
                )
            )
        )
        // Leaves the top 35% clear and reaches the full background colour at 70%, so the rows sit
        // on a solid base while the hero image shows above.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.35f to Color.Transparent, 0.7f to xtBackground,
                )
            )
        )

        // The hero panel has a fixed 236dp height, so the rows below start at the same place
        // whatever the title or description length.
        Column(Modifier.fillMaxSize()) {
            // Fixed-height hero metadata panel — does not grow when the hero changes.
            Column(
                Modifier.fillMaxWidth(0.55f).height(236.dp)
                    .padding(start = 24.dp, top = TvSafe.vertical + 16.dp, end = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Hero info
                Text(
                    heroInfo?.title.orEmpty(), color = xtText,
                    fontSize = 32.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // Meta is omitted entirely when blank, so no empty line is reserved.
                if (!heroInfo?.meta.isNullOrBlank()) Text(heroInfo?.meta.orEmpty(), color = xtTextSecondary, fontSize = 16.sp, maxLines = 1)
                val targetId = spotlight?.contentId
                // targetId comes from the spotlight, not from heroInfo, so the buttons open the
                // rotating hero even while a locked hero is displayed. The controls show when
                // nothing is locked or when a button already has focus. The description gives up
                // one line when they show.
                val showControls = targetId != null && (lockedHero == null || heroButtonsFocused)
                Text(
                    heroInfo?.description.orEmpty(), color = xtTextSecondary,
                    fontSize = 16.sp,
                    maxLines = if (showControls) 2 else 3,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 22.sp,
                )
                // Action buttons — shown when the spotlight hero has content;
                // transparent unless the hero is unlocked or a button has focus.
                if (targetId != null) {
                    // Alpha 0 hides the buttons without removing them, so they keep their layout
                    // space and stay focusable. Focusing them raises the alpha again through
                    // showControls.
                    Row(
                        Modifier
                            .padding(top = 4.dp)
                            .alpha(if (showControls) 1f else 0f)
                            .onFocusChanged {
                                // Focus on either button clears lockedHero, so the hero text
                                // switches back to the spotlight that the buttons act on.
                                heroButtonsFocused = it.hasFocus
                                // Focus on a hero button unlocks the static hero.
                                if (it.hasFocus) {
                                    lockedHero = null
                                }
                            },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Carries heroPlayButtonFocus, the target of the initial-focus retries.
                        // Both buttons open the same detail id.
                        TvButton(
                            stringResource(R.string.home_play),
                            primary = true,
                            focusRequester = heroPlayButtonFocus,
                            canFocus = true,
                            onClick = { onOpenDetail(targetId) },
                        )
                        TvButton(
                            stringResource(R.string.home_more_info),
                            primary = false,
                            canFocus = true,
                            onClick = { onOpenDetail(targetId) },
                        )
                    }
                }
            }

            // Scrollable rows
            LazyColumn(
                Modifier
                    .weight(1f)
                    .onFocusChanged { contentHasFocus = it.hasFocus }
                    // focusRestorer returns focus to the previously focused
                    // child when the column is re-entered.
                    .focusRestorer(),
                contentPadding = PaddingValues(bottom = TvSafe.vertical + 16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The rows receive the shared state and write it back through callbacks: the saved
                // focus key, the preview channel and the locked hero.
                tvHomeRowsContent(
                    focusRequester = focusRequester,
                    liveChannels = liveChannels,
                    recents = recents,
                    lastFocusedItemKey = lastFocusedItemKey,
                    onLastFocusedItemKey = { lastFocusedItemKey = it },
                    onOpenChannel = onOpenChannel,
                    model = model,
                    onOpenDetail = onOpenDetail,
                    previewChannel = previewChannel,
                    onLockHero = { lockedHero = it },
                    channelGroups = channelGroups,
                    sections = sections,
                    curated = curated,
                )
            }
        }
    }
}

/**
 * Adds one lazy item per VodItem, keyed by contentId. Lazy list keys must be unique, so a
 * contentId may appear only once among the list's items.
 */
private fun LazyListScope.addPosterItems(
    list: List<VodItem>,
    header: String,
    tag: String,
    firstFocus: FocusRequester,
    heroFocus: FocusRequester,
    onPosterFocused: (FocusRequester) -> Unit,
    onOpen: (VodItem) -> Unit,
) {
    items(
        list,
        key = { it.contentId },
    ) { item ->

        // Only the first poster of a row gets a focus requester.
        val req = when {
            // In the "movie" row the first poster takes heroFocus instead of firstFocus. Later
            // posters get no requester, and their focus callback reports firstFocus.
            tag == "movie" && list.firstOrNull() == item -> heroFocus
            list.firstOrNull() == item -> firstFocus
            else -> null
        }
        TvPosterCard(
            item = item,
            focusRequester = req,
            onFocused = {
                onPosterFocused(req ?: firstFocus)
            },
            onOpen = { onOpen(item) },
        )
    }
}

/**
 * Each card is 112dp wide with a 2:3 image box, so the image is 168dp tall, and a one-line title
 * sits below it.
 */
@Composable
fun TvPosterCard(
    item: VodItem,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.width(112.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The optional requester is attached before tvFocusable in the chain, so requestFocus on
        // it reaches this card's focus target.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .tvFocusable(
                    onFocused = onFocused,
                    onClick = onOpen,
                )
                .clip(RoundedCornerShape(12.dp))
                .background(XtSurface2),
            contentAlignment = Alignment.TopStart,
        ) {
            // Prefers the portrait poster and uses the backdrop only when the poster is null.
            val url = item.posterUrl ?: item.backdropUrl
            AsyncImage(
                model = url,
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // With no image URL at all, the name is drawn in the middle of the box.
            if (item.posterUrl == null && item.backdropUrl == null) {
                Text(
                    item.name,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                    color = XtText,
                    fontSize = 14.sp,
                )
            }
            PlatformPosterBadge(
                item = item,
                modifier = Modifier.align(Alignment.TopStart),
                fontSize = 10.sp,
            )
            if (item.year.isNotBlank()) {
                // The year pill is added only for a non-blank year, at the bottom-left corner.
                TvPosterPill(
                    item.year,
                    Modifier.align(Alignment.BottomStart),
                )
            }
            if (item.score.isNotBlank()) {
                // The score pill sits at the bottom-right. Its colour comes from scoreColor, or
                // the accent colour when that returns null.
                TvPosterPill(
                    text = item.score,
                    modifier = Modifier.align(Alignment.BottomEnd),
                    bg = scoreColor(item.score) ?: XtAccent,
                )
            }
        }
        // The title is cut to one line with an ellipsis so every card has the same height in the
        // row.
        Text(
            item.name,
            modifier = Modifier.padding(top = 6.dp, start = 2.dp, end = 2.dp),
            color = XtText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
