/*
 * Compose pieces for a channel's program guide, backed by EpgViewModel. hiltViewModel() returns
 * the instance scoped to the nearest ViewModelStoreOwner, so callers under one owner share it.
 * rememberEpg and EpgDot collect its version flow and use it as a remember key. Guide lookups by
 * channel name therefore run again only when the name or the version changes, not on every
 * recomposition. EpgButton only reports clicks, and the caller shows EpgOverlay. EpgOverlay draws
 * a right-side panel of start times and titles and highlights programs that are on air at
 * composition time.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Guía del canal (por nombre) desde el EPG compartido; se vuelve a leer cuando llega data nueva. */
@Composable
fun rememberEpg(channelName: String?): List<EpgProgram> {
    val epg: EpgViewModel = hiltViewModel()
    val version by epg.version.collectAsStateWithLifecycle()
    // A null channel name returns an empty list without querying the view model.
    return remember(channelName, version) { channelName?.let { epg.programs(it) }.orEmpty() }
}

/** Punto de acento junto al canal cuando tiene guía. */
@Composable
fun EpgDot(channelName: String, modifier: Modifier = Modifier) {
    val epg: EpgViewModel = hiltViewModel()
    val version by epg.version.collectAsStateWithLifecycle()
    // Same keying as rememberEpg: the dot appears or disappears once a new version arrives.
    if (remember(channelName, version) { epg.hasGuide(channelName) }) {
        Box(modifier.size(6.dp).clip(CircleShape).background(XtAccent))
    }
}

/** Botón "Guía" que abre el [EpgOverlay]. */
@Composable
fun EpgButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(stringResource(R.string.player_epg), color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/** Programación del canal a la derecha: hora de inicio y título; el programa al aire, marcado. */
@Composable
fun EpgOverlay(channelName: String, programs: List<EpgProgram>, onClose: () -> Unit, scrim: Boolean = true) {
    // Remembered so the formatter is built once. HH:mm gives 24-hour times in the default locale,
    // so a program starting at 9:05 pm shows as 21:05.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Read once per composition, so the on-air mark moves only when the overlay recomposes, not as
    // the clock advances.
    val now = System.currentTimeMillis()
    // Tapping anywhere outside the panel closes the overlay, with or without the dimming scrim.
    Box(
        Modifier.fillMaxSize()
            .then(if (scrim) Modifier.background(Color.Black.copy(alpha = 0.5f)) else Modifier)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The empty clickable consumes taps on the panel, so they do not reach the outer Box and
        // close the overlay.
        Column(
            Modifier.fillMaxHeight().width(420.dp).background(XtSurface2).clickable {}.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(channelName, Modifier.weight(1f), color = XtText, style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = onClose) { Text(stringResource(R.string.player_epg_close), color = XtAccent) }
            }
            // With no programs the message shows and the LazyColumn below is still composed, with
            // no items.
            if (programs.isEmpty()) {
                Text(stringResource(R.string.player_epg_empty), color = XtTextSecondary)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // onAir is computed against the single now value, so every row is judged at the
                // same instant.
                items(programs) { p ->
                    val onAir = p.isOnAir(now)
                    Row(
                        Modifier.clip(RoundedCornerShape(8.dp))
                            .background(if (onAir) XtAccent.copy(alpha = 0.2f) else Color.Transparent)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // startMs is epoch milliseconds, which Date takes as is.
                        Text(fmt.format(Date(p.startMs)), color = XtTextSecondary)
                        Text(p.title, Modifier.weight(1f), color = XtText, maxLines = 2)
                        if (onAir) Text(stringResource(R.string.player_epg_now), color = XtAccent, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
