/*
 * Shows the phone football tab: just the match grid when nothing is playing, or an inline player
 * above the grid once a stream has been chosen. The view model's flows drive it: futbolNowPlaying
 * picks the layout, while loading, videoReady and playerError decide what the player box shows.
 * Picking a match in either grid calls playFutbol. A delayed check calls reload when a new stream
 * has neither started loading nor shown a picture. The fullscreen button and a tap on the video
 * send the same "futbol~" key to onFullscreen, and the stop button calls stopFutbol.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary
import kotlinx.coroutines.delay

/**
 * Pestaña FÚTBOL del teléfono. Al elegir un canal usa
 * [HomeViewModel.playFutbol].
 *
 * Estructura: arriba el player INLINE; los partidos ocupan el espacio
 * debajo.
 */
@Composable
fun PhoneFutbolTab(
    viewModel: HomeViewModel,
    onFullscreen: (String) -> Unit,
) {
    // Every state is collected with the lifecycle, so collection pauses while the screen is not at
    // least started.
    val nowPlaying by viewModel.futbolNowPlaying.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val videoReady by viewModel.videoReady.collectAsStateWithLifecycle()
    val playerError by viewModel.playerError.collectAsStateWithLifecycle()
    // Video aspect comes from a separate Hilt view model, not from HomeViewModel, and is only used
    // to size the VideoSurface.
    val playback: PhonePlaybackViewModel = hiltViewModel()
    val videoAspect by playback.videoAspect.collectAsStateWithLifecycle()

    // A property read through a `by` delegate cannot be smart-cast, so it is copied into a local
    // first; after the null check, `playing` is non-null for the rest of the function.
    val playing = nowPlaying
    if (playing == null) {
        // Sin reproducción: solo la grilla de partidos, sin player.
        com.privonia.app.ui.futbol.FutbolScreen(
            onPlayChannel = {},
            onOpenMatch = { m, c -> viewModel.playFutbol(m, c) },
        )
        // Returning early leaves the player branch out of composition, so the watchdog effect
        // below is also cancelled when nowPlaying turns null.
        return
    }

    // Watchdog inline: si tras ~1.2 s no está cargando ni hay imagen,
    // vuelve a cargar la señal.
    val streamId = playing.streamId
    // Keyed on streamId, so the check restarts for each new stream and is not re-run for other
    // recompositions of the same stream.
    LaunchedEffect(streamId) {
        delay(1_200)
        // Reads the flows' current `.value` after the delay rather than the collected snapshots.
        // For example, if after 1200 ms loading=false and videoReady=false, reload runs; if either
        // is true, nothing happens.
        if (!viewModel.loading.value && !viewModel.videoReady.value) {
            viewModel.reload()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        // Player INLINE grande.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp)
                .height(210.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(XtSurface2),
        ) {
            // playerError is a delegated value, so orEmpty is used instead of a non-null assertion
            // even though the branch already checked it.
            if (playerError != null) {
                Text(
                    text = playerError.orEmpty(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    color = XtTextSecondary,
                    fontSize = 13.sp,
                )
            } else {
                // The surface is only composed when there is no error, so an error replaces the
                // video instead of covering it.
                VideoSurface(
                    videoAspect = videoAspect,
                    scale = VideoScale.FIT,
                    onSurfaceReady = { viewModel.onSurfaceReady(it) },
                    onTap = { onFullscreen("futbol~${playing.streamId}") },
                )
            }
            // The spinner shows while loading, or while no frame is ready and there is no error.
            // With loading=false, videoReady=false and error=null it shows; with an error set and
            // loading=false it hides. If loading is true, it appears even over the error text.
            if (loading || (!videoReady && playerError == null)) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(36.dp),
                    color = XtAccent,
                )
            }
            // Botones de pantalla completa y stop, arriba a la derecha.
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
            ) {
                // Uses the same key format as the surface tap, so both entry points open the same
                // fullscreen target.
                IconButton(
                    onClick = { onFullscreen("futbol~${playing.streamId}") },
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0x66000000)),
                ) {
                    // The label is fixed text and does not depend on the stream's real resolution.
                    Text(
                        "HD 1080",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.sp,
                    )
                }
                // This button only calls stopFutbol; the tab returns to the grid-only layout once
                // nowPlaying becomes null.
                IconButton(
                    onClick = { viewModel.stopFutbol() },
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0x66000000)),
                ) {
                    // Botón Stop: cuadrado blanco (forma estándar de stop).
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .background(Color.White),
                    )
                }
            }
            // Panel título + canal sobre la surface.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to Color(0x000A0A0D),
                            1f to Color(0xCC0A0A0D),
                        ),
                    )
                    .padding(start = 12.dp, top = 22.dp, end = 12.dp, bottom = 10.dp),
            ) {
                // Title and subtitle are each limited to one line so the gradient panel keeps a
                // fixed height over the 210 dp player.
                Text(
                    text = playing.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = playing.subtitle,
                    color = XtTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }

        // Partidos y canales debajo del player, con el stream en curso.
        com.privonia.app.ui.futbol.FutbolScreen(
            onPlayChannel = {},
            modifier = Modifier.padding(top = 4.dp),
            onOpenMatch = { m, c -> viewModel.playFutbol(m, c) },
            playingStreamId = playing.streamId,
            statusBarPadding = false,
        )
    }
}
