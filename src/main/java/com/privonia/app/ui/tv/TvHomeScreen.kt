package com.privonia.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.scoreTextColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.focus.focusRestorer
import com.privonia.domain.model.Channel
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.home.HomeTab
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtBackground
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.ExperimentalComposeUiApi
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.home.RecentItem
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection

private val TV_RAIL_COLLAPSED = 76.dp
private val RAIL_PAD = 24.dp

/**
 * Pantalla principal de Android TV: rail lateral, panel de la sección activa, buscador
 * de cabecera y diálogo de confirmación de salida.
 */
@Composable
fun TvHomeScreen(
    onOpenChannel: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    onOpenLive: () -> Unit,
    onOpenAdult: () -> Unit,
    onOpenMundo: () -> Unit,
    onOpenPluto: () -> Unit,
    onOpenUltra: () -> Unit,
    onOpenLegacy: (HomeTab) -> Unit,
    onExit: () -> Unit,
    model: HomeViewModel = hiltViewModel(),
) {
    // Saveable, so the section survives recreation, while rail focus and the exit prompt start
    // over.
    var dest by rememberSaveable { mutableStateOf(TvDest.INICIO) }
    var railFocused by remember { mutableStateOf(false) }
    var askExit by remember { mutableStateOf(false) }
    val railFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }

    // Al volver al primer plano se recarga el home y se consume el aviso pendiente.
    var focusPending by remember { mutableStateOf(false) }
    // El primer resume solo marca el estado; los siguientes avisan al modelo.
    var resumedOnce by remember { mutableStateOf(false) }
    LifecycleResumeEffect(Unit) {
        // This keeps the first composition from calling onResumed.
        if (resumedOnce) model.onResumed() else resumedOnce = true
        if (focusPending) {
            focusPending = false
        }
        onPauseOrDispose { }
    }

    // Atrás en la raíz: si el foco no está en el rail, llevarlo al rail; si se está en otra
    // sección, volver a Inicio; si no, confirmar la salida.
    fun handleBack() {
        when {
            // requestFocus throws if the requester is not attached to a composed node, so a
            // failure is swallowed and focus stays where it is.
            !railFocused -> runCatching { railFocus.requestFocus() }
            dest != TvDest.INICIO -> dest = TvDest.INICIO
            else -> askExit = true
        }
    }

    BackHandler {
        handleBack()
    }

    // Al salir de la sección de Fútbol, detener lo que se esté reproduciendo en ella.
    LaunchedEffect(dest) {
        // This also runs on first composition, so stopFutbol is called once at start unless the
        // destination is FUTBOL.
        if (dest != TvDest.FUTBOL) model.stopFutbol()
    }

    // Si se desactiva contenido para adultos, no dejar al usuario en la sección prohibida.
    val adultOn by model.adultEnabled.collectAsStateWithLifecycle()
    LaunchedEffect(adultOn) {
        // This also runs on first composition, so a restored ADULT destination is reset when adult
        // content is off.
        if (!adultOn && dest == TvDest.ADULT) dest = TvDest.INICIO
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(XtBackground)
            // Atrás de TV (KEYCODE_BACK) se intercepta aquí mientras no haya diálogo de salida.
            .onPreviewKeyEvent {
                // While the exit dialog is open this returns false, so Back reaches the dialog
                // instead. Otherwise both KeyDown and KeyUp are consumed so nothing else sees the
                // press, and handleBack runs once per press, on KeyUp.
                if (it.key == Key.Back && !askExit) {
                    // Consumir KeyDown y KeyUp; actuar solo una vez, en KeyUp.
                    if (it.type == KeyEventType.KeyUp) {
                        handleBack()
                    }
                    true
                } else false
            },
    ) {
        // Panel de contenido.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = TV_RAIL_COLLAPSED) // deja sitio al rail colapsado (anclado aparte)
        ) {
            // Contenido según la sección. Las secciones con retícula propia la abren;
            // Buscar/Favoritos/Fútbol/Ajustes son siempre el panel de su sección.
            val section = dest.section
            // The four fixed destinations are tested before the section, so they always get their
            // own panel. Only the rest fall through to home content or a section grid.
            when {
                dest == TvDest.SEARCH ->
                    TvSearchPanel(model, contentFocus, onOpenDetail, onOpenChannel)
                dest == TvDest.FAVORITES ->
                    TvFavoritesPanel(model, contentFocus, onOpenChannel, onOpenDetail)
                dest == TvDest.FUTBOL ->
                    TvFutbolPanel(model, contentFocus, onOpenChannel)
                dest == TvDest.SETTINGS ->
                    TvSettingsPanel(model, contentFocus)
                section == null -> TvHomeContent(model, contentFocus, onOpenChannel, onOpenDetail)
                else -> TvSectionGrid(section, model, contentFocus, onOpenDetail)
            }

            // Buscador compacto fijo arriba a la derecha, en Inicio y en las secciones con retícula.
            if (dest == TvDest.INICIO || section != null) {
                TvHeaderSearch(
                    onSubmit = { q ->
                        model.stopPreview()
                        model.tvPendingQuery.value = q
                        dest = TvDest.SEARCH
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = TvSafe.vertical, end = TvSafe.horizontal),
                )
            }

        }

        // Rail lateral en capa superior ('zIndex(1f)'); se expande mientras tiene el foco.
        TvRail(
            modifier = Modifier.zIndex(1f),
            dest = dest,
            adultEnabled = adultOn,
            expanded = railFocused,
            focusRequester = railFocus,
            onFocusRail = { railFocused = it },
            onSelect = { item ->
                when (item) {
                    // Vivo/Adulto/Mundo/Pluto/Ultra abren su propia pantalla; el resto cambia de sección.
                    TvDest.LIVE -> onOpenLive()
                    // These open other screens without changing dest, so the same section shows on
                    // return.
                    TvDest.ADULT -> onOpenAdult()
                    TvDest.MUNDO -> onOpenMundo()
                    TvDest.PLUTO -> onOpenPluto()
                    TvDest.ULTRA -> onOpenUltra()
                    else -> {
                        model.stopPreview()
                        dest = item
                        // The new section's panel may not be composed yet when contentFocus is
                        // requested, so a failed request is ignored.
                        runCatching { contentFocus.requestFocus() }
                    }
                }
            },
        )
    }

    if (askExit) {
        TvConfirmDialog(
            title = stringResource(R.string.tv_exit_title),
            confirmLabel = stringResource(R.string.tv_exit),
            dismissLabel = stringResource(R.string.tv_cancel),
            onConfirm = onExit,
            onDismiss = { askExit = false },
        )
    }
}

// Desplaza lo enfocado hasta el centro del contenedor.
private val CenterBringIntoView = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Negative values scroll toward the start. For offset 300, size 200 and container 1000:
        // 300 + 100 - 500 = -100, which puts the item's centre at 500, the middle of the
        // container.
        return offset + size / 2f - containerSize / 2f
    }
}

internal fun centerOn(density: androidx.compose.ui.unit.Density, state: androidx.compose.foundation.ScrollState, scope: kotlinx.coroutines.CoroutineScope, viewportPx: MutableState<Int>, idx: Int, animate: Boolean) {
    // Zero height means the rail hasn't been measured yet, so centering would be wrong.
    if (viewportPx.value <= 0) return
    val cardPx = with(density) { 42.dp.toPx() }
    // Each card advances by its width plus a 2.dp gap.
    val pitchPx = with(density) { (42.dp + 2.dp).toPx() }
    val padPx = with(density) { RAIL_PAD.toPx() }
    // center the card within viewportPx; clamp to maxValue to stay in range
    val target = (padPx + idx * pitchPx - (viewportPx.value - cardPx) / 2f)
        .toInt().coerceIn(0, state.maxValue)
    // Scroll calls suspend, so they run in the scope.
    scope.launch { if (animate) state.animateScrollTo(target) else state.scrollTo(target) }
}

@Composable
fun TvLiveRow(
    title: String,
    channels: List<Channel>,
    firstItemFocusRequester: FocusRequester?,
    restoreChannelId: String?,
    restore: FocusRequester,
    onFocused: (Channel) -> Unit,
    onOpen: (Channel) -> Unit,
    restoreFocusOnActiveFocus: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TvRowTitle(title)
        // With focusRestorer, focus entering the row goes back to the child focused last rather
        // than the one nearest on screen. Passing false for restoreFocusOnActiveFocus uses a bare
        // Modifier instead.
        LazyRow(
            modifier = if (restoreFocusOnActiveFocus) Modifier.focusRestorer() else Modifier,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Channel ids must be unique within channels, because LazyRow throws on a repeated
            // key. Stable keys also let an item keep its state when the list reorders.
            items(channels, key = { it.id }) { channel ->
                TvLiveRowItem(
                    channel = channel,
                    focusKey = restoreChannelId,
                    restore = restore,
                    channels = channels,
                    firstFocus = firstItemFocusRequester,
                    onFocused = onFocused,
                    onOpen = onOpen,
                )
            }
        }
    }
}

/** Small rounded label drawn over a poster (year, score). */
@Composable
internal fun TvPosterPill(text: String, modifier: Modifier = Modifier, bg: Color = XtAccent) {
    // The accent background keeps white text; other backgrounds get their score text color.
    val textColor = if (bg == XtAccent) Color.White else scoreTextColor(bg)
    // The same 6 dp serves as the outer padding, the corner radius and the horizontal inner
    // padding. The vertical inner padding is 1 dp.
    Text(
        text,
        modifier.padding(6.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = textColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Clip, softWrap = false, maxLines = 1,
    )
}

/** Derives the immersive hero's metadata from a VOD. Tolerant of missing/blank segments. */
internal fun VodItem.toHero(): TvHeroInfo {
    // E.g. year "2021", score "7.5", tags " Drama, " gives "2021 · IMDb 7.5 · Drama"; a score of
    // "0" or blank is dropped.
    val parts = listOf(
        year,
        score.takeIf { it.isNotBlank() && it != "0" }?.let { "IMDb $it" } ?: "",
        tags,
    ).map { it.trim().trim(',').trim() }.filter { it.isNotEmpty() }
    // Falls back to the poster when there is no backdrop.
    return TvHeroInfo(
        title = name,
        meta = parts.joinToString(" · "),
        description = description,
        imageUrl = backdropUrl ?: posterUrl,
        contentId = contentId,
    )
}

/* ---- Sub-composables ----------------------------------------------------------------------- */

/** Section label shared by the rows. */
@Composable
internal fun TvRowTitle(text: String) {
    Text(
        text = text,
        color = xtText,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 24.dp, bottom = 10.dp),
    )
}

/** The "Continue Watching" row, with a remove hint under the focused tile. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun TvRecentRow(
    recents: List<RecentItem>,
    firstFocus: FocusRequester?,
    focusKey: String?,
    restore: FocusRequester,
    onFocused: (RecentItem) -> Unit,
    onOpen: (RecentItem) -> Unit,
    onRemove: (RecentItem) -> Unit,
) {
    val focusedRecentId = remember { mutableStateOf<String?>(null) }
    // Set while a hold of OK has removed a card, so one hold removes only once.
    val longFired = remember { mutableStateOf(false) }
    Column {
        TvRowTitle(stringResource(R.string.tv_continue_watching))
        // focusRestorer returns focus to the row's last-focused tile when focus re-enters the row.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keying by id keeps the other tiles' state and focus when one is removed; ids must be
            // unique or LazyRow throws.
            val card = TvRecentCard(recents, recents, focusKey.orEmpty(), restore, firstFocus, onRemove, onFocused, onOpen, focusedRecentId, longFired)
            itemsIndexed(recents, key = { _, it -> it.id }) { index, _ -> card(this, index) }
        }
        // The id can outlive a removed tile, so the hint also checks the tile is still listed.
        if (focusedRecentId.value != null && recents.any { it.id == focusedRecentId.value }) {
            Text(
                text = stringResource(R.string.tv_recent_remove_hint),
                color = xtTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 24.dp),
            )
        }
    }
}

/** A MutableState read and written through the caller's value and callback. */
private fun <T> stateOf(get: () -> T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = get()
        set(v) = set(v)
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = set
}

/**
 * Fills the home's lazy column: Recents, Live, then the category rows with the featured rows
 * placed after the first two.
 */
internal fun LazyListScope.tvHomeRowsContent(
    focusRequester: FocusRequester,
    liveChannels: List<Channel>,
    recents: List<RecentItem>,
    lastFocusedItemKey: String?,
    onLastFocusedItemKey: (String?) -> Unit,
    onOpenChannel: (String) -> Unit,
    model: HomeViewModel,
    onOpenDetail: (String) -> Unit,
    previewChannel: MutableState<Channel?>,
    onLockHero: (TvHeroInfo?) -> Unit,
    channelGroups: List<ChannelGroup>,
    sections: List<VodSection>,
    curated: List<VodSection>,
) {
    val focusKey = stateOf({ lastFocusedItemKey }, onLastFocusedItemKey)
    val hero = stateOf<TvHeroInfo?>({ null }, onLockHero)
    // `nothingPriorFocused` lets the first row to render take the first-focus requester, and only
    // while no focus key is pending; a pending key takes the same requester on its own item.
    var nothingPriorFocused = recents.isEmpty()

    if (recents.isNotEmpty()) {
        val focusThis = if (lastFocusedItemKey == null) focusRequester else null
        val row = TvRecentItemContent(focusThis, focusRequester, focusKey, onOpenChannel, model, onOpenDetail, mutableStateOf(recents), previewChannel, hero)
        item(key = "recents") { with(row) { invoke() } }
        nothingPriorFocused = false
    }
    if (liveChannels.isNotEmpty()) {
        val focusLive = if (nothingPriorFocused && lastFocusedItemKey == null) focusRequester else null
        val row = TvLiveItemContent(liveChannels, focusLive, focusRequester, focusKey, onOpenChannel, mutableStateOf(channelGroups), previewChannel, hero)
        item(key = "live") { with(row) { invoke() } }
        nothingPriorFocused = false
    }
    // Empty sections are dropped so they render no row and cannot take the first-focus requester;
    // featured rows are not filtered.
    val validSections = sections.filter { it.items.isNotEmpty() }
    // E.g. sections A, B, C and featured F give A, B, F, C; with fewer than two valid sections the
    // featured rows come last.
    val mixed = validSections.take(2) + curated + validSections.drop(2)
    for (section in mixed) {
        val focusThis = if (nothingPriorFocused && lastFocusedItemKey == null) focusRequester else null
        // Keys come from the title, so titles must be unique across category and featured rows; a
        // duplicate key makes the lazy column throw.
        item(key = "sec-${section.title}") {
            TvContentSectionRow(section, focusThis, focusRequester, focusKey, model, onOpenDetail, previewChannel, hero)
        }
        // After any row is emitted, later rows never take the first-focus requester.
        nothingPriorFocused = false
    }
}
