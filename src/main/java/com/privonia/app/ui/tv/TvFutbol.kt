/*
 * Shows the football panel for TV, driven by HomeViewModel flows for the current channel, loading
 * state, video readiness and aspect ratio. With no current channel, only the match list is shown,
 * full screen. With a channel, a fixed-width left column holds a mini player, titles and a stop
 * button beside the list. Choosing a channel in either list calls playFutbol first and then
 * onOpenChannel with the stream id prefixed by "futbol~". A per-stream check reloads the channel
 * if no picture has appeared 1.2 s after it starts.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.futbol.FutbolScreen
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.futbol.MatchChannel
import com.privonia.data.futbol.MatchEvent

/**
 * Panel de Fútbol en Televisión: mini-reproductor fijo arriba-izquierda con el canal en curso
 * y, a la derecha, la lista de partidos. Al tocar un canal se reproduce en el mini y se abre
 * con [onOpenChannel].
 */
@Composable
fun TvFutbolPanel(
    viewModel: HomeViewModel,
    firstFocus: FocusRequester,
    onOpenChannel: (String) -> Unit,
) {
    // A null nowPlaying selects the full-screen list branch. A non-null value selects the split
    // layout.
    val nowPlaying by viewModel.futbolNowPlaying.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val videoReady by viewModel.videoReady.collectAsStateWithLifecycle()
    val videoAspect by viewModel.videoAspect.collectAsStateWithLifecycle()
    // One callback serves both list instances. The view model receives the match and channel
    // before the navigation callback runs.
    val onPlay: (MatchEvent, MatchChannel) -> Unit = { m, c ->
        viewModel.playFutbol(m, c)
        onOpenChannel("futbol~${c.streamId}")
    }
    // Nada reproduciendo: la lista a pantalla completa.
    val playing = nowPlaying ?: run {
        // The early return means nothing below is composed in this state. When nowPlaying turns
        // non-null, recomposition takes the split-layout path instead.
        FutbolScreen(onPlayChannel = {}, requester = firstFocus, onOpenMatch = onPlay)
        return
    }
    // Red de seguridad por canal: si la superficie todavía no entregó imagen a los ~1.2 s del
    // canal en curso, reintenta el canal.
    val streamId = playing.streamId
    // Keyed on streamId, so switching channel cancels the pending check and restarts the 1.2 s
    // timer. The flows' current values are read when the timer fires rather than the captured
    // state. If loading is still true at 1200 ms, no reload happens and nothing checks again for
    // that stream.
    androidx.compose.runtime.LaunchedEffect(streamId) {
        kotlinx.coroutines.delay(1_200)
        if (!viewModel.loading.value && !viewModel.videoReady.value) viewModel.reload()
    }
    // Only drives the mini player's border colour, accent when focused and transparent otherwise.
    var focused by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxSize().padding(start = 24.dp, top = 24.dp, bottom = 24.dp)) {
        // 440 dp wide including its 20 dp end padding. The list to the right takes whatever width
        // remains.
        Column(Modifier.width(440.dp).padding(end = 20.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(XtSurface2)
                    .border(
                        width = 3.dp,
                        color = if (focused) XtAccent else Color.Transparent,
                        shape = RoundedCornerShape(14.dp),
                    )
                    .onFocusChanged { focused = it.isFocused }
                    // OK sobre el mini-reproductor abre el canal en curso.
                    .navClick { onOpenChannel("futbol~${playing.streamId}") },
            ) {
                VideoSurface(
                    videoAspect = videoAspect,
                    scale = VideoScale.FIT,
                    onSurfaceReady = viewModel::onSurfaceReady,
                    onSurfaceDestroyed = viewModel::onSurfaceDestroyed,
                )
                // The spinner sits centred over the surface while loading or until the first frame
                // is reported. Either flag alone keeps it visible.
                if (loading || !videoReady) {
                    CircularProgressIndicator(
                        color = XtAccent,
                        modifier = Modifier.align(Alignment.Center).size(36.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                playing.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(playing.subtitle, fontSize = 14.sp, color = XtTextSecondary, maxLines = 1)
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.futbol_tv_hint), fontSize = 13.sp, color = XtTextSecondary)
            Spacer(Modifier.height(14.dp))
            // Calls stopFutbol. If that clears futbolNowPlaying, the panel falls back to the
            // full-screen list branch.
            Box(
                Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(XtSurface2)
                    // OK: detiene el canal.
                    .navClick { viewModel.stopFutbol() }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text(stringResource(R.string.futbol_stop), fontSize = 14.sp, color = Color.White)
            }
        }
        // Receives the same firstFocus requester as the full-screen branch, so initial focus
        // targets the list rather than the mini player. It is also given the current stream id.
        FutbolScreen(
            onPlayChannel = {},
            modifier = Modifier.padding(end = 24.dp).clip(RoundedCornerShape(14.dp)),
            requester = firstFocus,
            onOpenMatch = onPlay,
            playingStreamId = streamId,
        )
    }
}
