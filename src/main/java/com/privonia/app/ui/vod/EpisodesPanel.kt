/*
 * Renders a side panel over the VOD player that lists the episodes of a series, with a season
 * selector and per-episode progress. EpisodesPanel drives two animated layers from the same
 * visible flag: a dimming scrim that closes on tap, and the panel body aligned to the right edge.
 * PanelContent collects the seasons, selected season and episode list from VodPlayerViewModel and
 * shows a spinner while the list is null, an error with retry when it is empty, and one EpisodeRow
 * per episode otherwise. Tapping the episode already playing closes the panel, and tapping any
 * other episode hands it to onPlay. On TV, the pick modifier swaps plain clicks for D-pad focus
 * handling, and one row receives the initial focus through a FocusRequester.
 */
package com.privonia.app.ui.vod

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil.compose.AsyncImage

import com.privonia.app.R
import com.privonia.app.ui.common.EpisodeItem
import com.privonia.app.ui.common.realName
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.tv.tvFocusable

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Panel lateral "Episodios" del reproductor VOD: selector de temporadas y
 * lista de episodios, cada uno con miniatura, título y barra de progreso.
 * Al hacerse visible pide al ViewModel que cargue los episodios; un toque
 * fuera del panel lo cierra.
 */
@Composable
fun EpisodesPanel(
    visible: Boolean,
    viewModel: VodPlayerViewModel,
    livePositionMs: Long,
    liveDurationMs: Long,
    onPlay: (EpisodeItem) -> Unit,
    onClose: () -> Unit,
    tv: Boolean = false,
) {
    // The effect restarts whenever visible changes, but it only acts on the switch to true, so
    // openEpisodePanel runs each time the panel is shown and never on hide.
    LaunchedEffect(visible) { if (visible) viewModel.openEpisodePanel() }

    // The scrim and the panel body are separate AnimatedVisibility blocks driven by the same flag,
    // so the scrim only fades while the body slides and fades.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // The interaction source is remembered so it survives recomposition. Together with
        // indication = null, this means a tap on the scrim closes the panel without drawing a
        // ripple.
        val scrimInteraction = remember { MutableInteractionSource() }
        // Capa de velo: el toque fuera del panel lo cierra.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(interactionSource = scrimInteraction, indication = null, onClick = onClose),
        )
    }

    // CenterEnd pins the panel to the right edge. The slide lambdas return the full width as the
    // offset, so the panel enters from fully off-screen on the right and leaves the same way.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        AnimatedVisibility(
            visible = visible,
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) {
            PanelContent(viewModel, livePositionMs, liveDurationMs, onPlay, onClose, tv)
        }
    }
}

/**
 * Draws the panel body from the ViewModel's panel flows. Its three branches, loading, empty and
 * list, are chosen only from the episodes value.
 */
@Composable
private fun PanelContent(
    viewModel: VodPlayerViewModel,
    livePositionMs: Long,
    liveDurationMs: Long,
    onPlay: (EpisodeItem) -> Unit,
    onClose: () -> Unit,
    tv: Boolean,
) {
    // These three flows are collected with lifecycle awareness, so each new value recomposes the
    // panel.
    val seasons by viewModel.panelSeasons.collectAsStateWithLifecycle()
    val currentSeason by viewModel.panelSeason.collectAsStateWithLifecycle()
    val episodes by viewModel.panelEpisodes.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The current program id is read as a plain property rather than collected. It only updates
    // when something else triggers a recomposition.
    val currentId = viewModel.currentProgramId

    val bodyTextStyle = MaterialTheme.typography.bodyMedium
    val headlineTextStyle = MaterialTheme.typography.headlineSmall

    val panelInteraction = remember { MutableInteractionSource() }

    // widthIn(max = 480.dp) comes before fillMaxWidth, so the panel fills the available width up
    // to a 480dp cap. A 400dp-wide screen gives a 400dp panel, and a 1000dp screen gives 480dp.
    Column(
        Modifier
            .fillMaxHeight()
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(listOf(Color(0xE6101014), Color(0xFA141418))),
            )
            // Consume el toque dentro del panel para que no caiga al scrim de fondo.
            .clickable(interactionSource = panelInteraction, indication = null, onClick = {})
            .padding(top = 28.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.player_episodes),
                Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = headlineTextStyle,
            )
            // On TV the close button is made unfocusable, so D-pad navigation moves only between
            // the season chips and the episode rows.
            IconButton(
                onClick = onClose,
                modifier = if (tv) Modifier.focusProperties { canFocus = false } else Modifier,
            ) {
                Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
            }
        }

        // The season chips appear only when there are at least two seasons. With zero or one
        // season the row is omitted entirely.
        if (seasons.size > 1) {
            val chipsState = rememberLazyListState()
            // Desplaza los chips a la temporada activa, dejando visible la anterior a su izquierda.
            LaunchedEffect(seasons, currentSeason) {
                // This finds the active season's chip and scrolls to the chip before it. For
                // seasons 1 to 4 with season 3 active, idx is 2 and the row scrolls to item 1. If
                // the active season is not in the list, idx is -1 and no scroll happens.
                val idx = seasons.indexOfFirst { it.number == currentSeason }
                if (idx >= 0) chipsState.animateScrollToItem((idx - 1).coerceAtLeast(0))
            }
            LazyRow(
                Modifier.padding(top = 12.dp),
                state = chipsState,
                contentPadding = PaddingValues(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selecting a chip only calls selectPanelSeason. Which chip looks active, and
                // which episodes appear, follow from the flows the ViewModel updates.
                items(seasons) { season ->
                    val active = season.number == currentSeason
                    Text(
                        stringResource(R.string.detail_season_fmt, season.number),
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (active) Color.White else Color.White.copy(alpha = 0.1f))
                            .pick(tv, 50.dp) { viewModel.selectPanelSeason(season.number) }
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        color = if (active) Color.Black else XtTextSecondary,
                        fontWeight = FontWeight.SemiBold,
                        style = bodyTextStyle,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // A null list means loading and an empty list shows the error state, so a season with no
        // episodes looks the same as a failed load.
        when {
            episodes == null -> Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.TopCenter) {
                CircularProgressIndicator(color = XtAccent, strokeWidth = 3.dp)
            }
            // The list is read through a delegated property, so Kotlin cannot smart-cast it. The
            // !! is reached only after the null branch above has been ruled out.
            episodes!!.isEmpty() -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 48.dp, end = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    stringResource(R.string.player_episodes_error),
                    color = XtTextSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = bodyTextStyle,
                )
                Text(
                    stringResource(R.string.common_retry),
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.1f))
                        .pick(tv, 50.dp) { scope.launch { viewModel.openEpisodePanel() } }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = XtAccent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            else -> {
                val eps = episodes!!
                val listState = rememberLazyListState()

                // The requester is remembered across recompositions and is attached to at most one
                // row, the one at focusIndex.
                val requester = remember { FocusRequester() }

                // Al abrir, desplaza la lista al episodio activo y, en TV, le da el foco.
                LaunchedEffect(eps) {
                    val idx = eps.indexOfFirst { it.contentId == currentId }
                    // This scrolls only when the current episode is past the first row, keeping
                    // the previous episode visible above it. An index of 5 scrolls to item 4. An
                    // index of 0, or -1 when the episode is absent, leaves the list at the top.
                    if (idx > 0) listState.scrollToItem((idx - 1).coerceAtLeast(0))
                    if (tv) {
                        // The short wait gives the scrolled rows time to compose before focus is
                        // requested. requestFocus throws if the requester is not attached to a
                        // composed row, and runCatching keeps that from crashing the panel.
                        delay(150)
                        runCatching { requester.requestFocus() }
                    }
                }

                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Si el episodio activo no está en la lista, el foco inicial va a la primera fila.
                    val focusIndex = eps.indexOfFirst { it.contentId == currentId }.coerceAtLeast(0)
                    // Rows are keyed by contentId. LazyColumn rejects duplicate keys, so every
                    // episode in the list must have a distinct contentId.
                    itemsIndexed(eps, key = { _, e -> e.contentId }) { index, ep ->
                        val current = ep.contentId == currentId
                        // Para el episodio en curso se usa la posición en vivo del reproductor;
                        // para el resto, el progreso guardado.
                        val progress = if (current && liveDurationMs > 0) {
                            (livePositionMs.toFloat() / liveDurationMs).coerceIn(0f, 1f)
                        } else {
                            // For the playing episode with a known duration, progress is position
                            // divided by duration, clamped to 0 to 1. For example, 30 minutes into
                            // a 45-minute episode gives about 0.67. A duration of 0 falls back to
                            // the stored watched fraction.
                            viewModel.watchedFraction(ep)
                        }
                        EpisodeRow(
                            ep,
                            current,
                            progress,
                            tv,
                            if (index == focusIndex) requester else null,
                        ) {
                            // Choosing the episode already playing just closes the panel instead
                            // of asking the player to start it again.
                            if (current) onClose() else onPlay(ep)
                        }
                    }
                }
            }
        }
    }
}

// En TV, foco navegable con D-pad; en táctil, clic normal.
private fun Modifier.pick(tv: Boolean, corner: Dp, onClick: () -> Unit): Modifier =
    if (tv) then(Modifier.tvFocusable(corner, 1.03f, onClick = onClick))
    else clickable(onClick = onClick)

/**
 * This color is shared by the progress fill and the now-watching badge.
 */
private val ProgressRed = Color(0xFFE50914)

/**
 * Draws one episode entry: a 16:9 thumbnail with the episode number, a play icon and a progress
 * bar, plus a title and a status line. Whether the row is the current one changes its background,
 * thumbnail border and badge.
 */
@Composable
internal fun EpisodeRow(
    item: EpisodeItem,
    current: Boolean,
    progress: Float,
    tv: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Screens narrower than 600dp get 132dp thumbnails, and wider screens get 176dp. At 16:9 these
    // are about 74dp and 99dp tall.
    val thumbWidth = if (screenWidthDp < 600) 132.dp else 176.dp

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (current) Color.White.copy(alpha = 0.10f) else Color.Transparent)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .pick(tv, 12.dp, onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(thumbWidth)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF26262C))
                .then(if (current) Modifier.border(2.dp, Color.White, RoundedCornerShape(8.dp)) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // When the URL is empty, no image request is made and the dark placeholder background
            // shows instead.
            if (item.thumbUrl.isNotEmpty()) {
                AsyncImage(
                    model = item.thumbUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The episode number sits bottom-left over a vertical gradient, which keeps the text
            // legible on bright thumbnails.
            Text(
                "${item.number}",
                Modifier
                    .align(Alignment.BottomStart)
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))),
                        RoundedCornerShape(topEnd = 8.dp),
                    )
                    .padding(start = 8.dp, end = 10.dp, bottom = 6.dp),
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium,
            )
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(24.dp),
                )
            }
            // The bar is drawn only for positive progress, and the fill never drops below 3% of
            // the width. A progress of 0.01 still shows a 3% sliver, while 0.5 fills half.
            if (progress > 0f) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color.White.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.coerceAtLeast(0.03f))
                            .background(ProgressRed),
                    )
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Nombre limpio del episodio; si no lo hay, el texto genérico con su número.
            Text(
                item.realName() ?: stringResource(R.string.detail_episode_fmt, item.number),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (item.durationMs > 0) {
                    Text(
                        stringResource(R.string.player_minutes_fmt, ((item.durationMs + 59_999) / 60_000).toInt()),
                        color = XtTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                when {
                    // The now-watching badge takes precedence over the watched mark. A non-current
                    // row shows the check only at progress 1 or above, and partial progress shows
                    // no label.
                    current -> Text(
                        stringResource(R.string.player_now_watching),
                        Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(ProgressRed)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    progress >= 1f -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = XtTextSecondary, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(R.string.player_watched), color = XtTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
