/*
 * Renders today's match schedule from the view model's state: a header with a match count, then a
 * loading spinner, an error with a retry button, or a list of match cards. Expansion is held as
 * one match title in local state, so tapping a card opens it and closes any other. A stream id
 * that is playing forces the match that owns it open each time the catalogue changes. A local
 * clock that ticks once a minute feeds FutbolViewModel.statusOf, so each card's live, ended or
 * upcoming tag updates without new data. Tapping a channel goes to onOpenMatch when it is given,
 * and otherwise to onPlayChannel with the channel's stream id.
 */
package com.privonia.app.ui.futbol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.futbol.MatchChannel
import com.privonia.data.futbol.MatchEvent
import kotlinx.coroutines.delay

/**
 * FútbolScreen — agenda de partidos del día. Cada partido muestra su liga y
 * su estado; al tocarlo se despliega su lista de canales.
 */
@Composable
fun FutbolScreen(
    onPlayChannel: (String) -> Unit,
    modifier: Modifier = Modifier,
    // Requester del primer partido; null si el padre no gestiona el foco.
    requester: FocusRequester? = null,
    model: FutbolViewModel = hiltViewModel(),
    onOpenMatch: ((MatchEvent, MatchChannel) -> Unit)? = null,
    /**
     * streamId del canal que se está reproduciendo. Cuando es no-nulo, el
     * partido dueño de ESE canal queda desplegado, re-evaluado cada vez que
     * llega el catálogo.
     */
    playingStreamId: String? = null,
    /** Color de fondo. Default = [XtSurface]. */
    background: Color = XtSurface,
    // Aplica el padding de la barra de estado al encabezado.
    statusBarPadding: Boolean = true,
    autoFocusFirst: Boolean = false,
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Title of the expanded match, or null when none is open; because the comparison is by title,
    // matches that share a title open and close together.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Set at first composition and advanced only by the loop below, so a status can lag real time
    // by up to a minute.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Reloj de la pantalla: se actualiza cada minuto para recalcular estados.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen stays in composition; leaving cancels the effect, and the
        // cancelled delay ends the loop.
        while (true) {
            delay(60_000L)
            nowMs = System.currentTimeMillis()
        }
    }

    // Keyed on both the stream id and the match list, so it runs again when playback switches or a
    // new catalogue arrives. For example, if stream "42" belongs to a match that appears only
    // after a reload, the later run opens that match.
    LaunchedEffect(playingStreamId, state.matches) {
        if (playingStreamId != null) {
            // The first match in list order whose channels include the playing stream wins; later
            // matches carrying the same stream are never opened here.
            val owner = state.matches.firstOrNull { ev ->
                ev.channels.any { it.streamId == playingStreamId }
            }
            // When playingStreamId is null or no match owns it, the expansion the user chose is
            // left untouched.
            if (owner != null) {
                expanded = owner.title
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(background),
    ) {
        // The status bar inset is skipped when statusBarPadding is false, for a parent that
        // already insets the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (statusBarPadding) Modifier.statusBarsPadding() else Modifier)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.SportsSoccer,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = XtAccent,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.home_football),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    stringResource(R.string.home_todays_matches),
                    color = XtTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Hidden while the list is empty, which includes the time spent loading.
            if (state.matches.isNotEmpty()) {
                Text(
                    stringResource(R.string.home_matches_count, state.matches.size),
                    color = XtTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // Loading is checked before the error and the error before the list, so an error is
            // not shown while loading is true.
            if (state.loading) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(color = XtAccent)
                    Spacer(Modifier.height(14.dp))
                    Text(
                        stringResource(R.string.home_loading_schedule),
                        color = XtTextSecondary,
                    )
                }
            } else if (state.error != null) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The error is non-null in this branch; the fallback to an empty string only
                    // satisfies the type checker.
                    Text(
                        state.error ?: "",
                        color = XtTextSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry pill: a tap calls model.refresh(), and whatever state that emits
                    // redraws this box.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(XtAccent)
                            .navClick { model.refresh() }
                            .padding(horizontal = 22.dp, vertical = 11.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Refresh, contentDescription = null, tint = XtSurface)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                stringResource(R.string.home_retry),
                                color = XtSurface,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by match title, so expansion and list position follow a
                    // match across catalogue updates.
                    itemsIndexed(state.matches, key = { _, m -> m.title }) { index, event ->
                        val isExpanded = expanded == event.title
                        val isFirst = index == 0
                        // Focus is requested only when the parent supplies a requester and also
                        // asks for auto focus. Because the effect lives inside a lazy item,
                        // scrolling the first item out and back composes it again and requests
                        // focus again.
                        if (isFirst && autoFocusFirst && requester != null) {
                            LaunchedEffect(Unit) { requester.requestFocus() }
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.05f)),
                        ) {
                            // The requester is attached to the first header even when
                            // autoFocusFirst is false, so a parent can move focus there itself.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (isFirst && requester != null) Modifier.focusRequester(requester)
                                        else Modifier
                                    )
                                    .navClick { expanded = if (isExpanded) null else event.title }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                LeagueBadge(event)
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    event.title,
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Spacer(Modifier.width(8.dp))
                                // Recomputed on every recomposition, including the one each clock
                                // tick triggers through nowMs.
                                StatusTag(FutbolViewModel.statusOf(event, nowMs))
                            }
                            if (isExpanded) {
                                event.channels.forEach { channel ->
                                    val playing = channel.streamId == playingStreamId
                                    Text(
                                        channel.name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .navClick {
                                                // When onOpenMatch is set, invoke returns Unit,
                                                // which is non-null, so the elvis branch is skipped;
                                                // onPlayChannel runs only when onOpenMatch is null.
                                                onOpenMatch?.invoke(event, channel)
                                                    ?: onPlayChannel(channel.streamId)
                                            }
                                            .padding(horizontal = 14.dp, vertical = 10.dp),
                                        color = if (playing) XtAccent else XtTextSecondary,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusTag(status: MatchStatus) {
    // The when has no else branch, so it must cover every MatchStatus value to compile.
    val (label, color) = when (status) {
        // Live matches use a fixed green rather than a theme colour.
        MatchStatus.LIVE -> stringResource(R.string.futbol_status_live) to Color(0xFF2ECC71)
        MatchStatus.ENDED -> stringResource(R.string.futbol_status_ended) to XtTextSecondary
        MatchStatus.UPCOMING -> stringResource(R.string.futbol_status_upcoming) to XtAccent
    }
    // The label's colour is reused for a 1 dp outline, so text and border always match.
    Text(
        label,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Logo de la liga; si no hay, bandera o emoji del deporte; luego la imagen del evento; por último las siglas. */
@Composable
private fun LeagueBadge(event: MatchEvent) {
    // Tries four sources in order and draws only the first one available; each branch returns so
    // later fallbacks are not drawn as well.
    val logo = FutbolViewModel.leagueLogo(event)
    if (logo != null) {
        // The logo sits on a fixed 52 by 36 dp plate of near-opaque white.
        Box(
            modifier = Modifier
                .size(52.dp, 36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.92f))
                .padding(horizontal = 5.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Fit keeps the whole logo inside the padded plate without cropping.
            Image(
                painter = painterResource(logo),
                contentDescription = FutbolViewModel.badgeOf(event),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        return
    }

    // A flag takes priority over a sport emoji; either one is drawn as 30 sp text.
    val glyph = FutbolViewModel.flagOf(event) ?: FutbolViewModel.sportEmoji(event)
    if (glyph != null) {
        Text(glyph, fontSize = 30.sp)
        return
    }

    // An empty or whitespace-only URL skips the network image and falls through to the initials.
    if (event.imageUrl.isNotBlank()) {
        AsyncImage(
            model = event.imageUrl,
            contentDescription = FutbolViewModel.badgeOf(event),
            modifier = Modifier.size(40.dp, 30.dp),
        )
        return
    }

    // Last resort, reached whenever none of the branches above returned: the text from badgeOf on
    // a tinted pill.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(XtAccent.copy(alpha = 0.18f))
            .padding(horizontal = 9.dp, vertical = 6.dp),
    ) {
        Text(
            FutbolViewModel.badgeOf(event),
            color = XtAccent,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
