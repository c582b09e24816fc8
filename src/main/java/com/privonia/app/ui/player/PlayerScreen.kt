/*
 * Renders a full-screen live channel player: the view model supplies the channel, error, playing
 * state, video aspect, scale and player volume as flows, and the screen sends user actions back
 * through calls such as reload, togglePlay, setScale and onSurfaceReady. Local Compose state
 * handles things that only matter to the UI: the auto-hiding controls, whether the EPG overlay is
 * open, and whether the first resume has happened. Side effects link the screen to its host window
 * and lifecycle, hiding the system bars while it is shown and possibly reloading the stream on
 * later resumes. Children of the Box draw in order, so video, loader, error panel, controls and
 * EPG overlay stack from bottom to top.
 */
package com.privonia.app.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.PipPlayer
import com.privonia.app.ui.theme.xtTextSecondary

/** Full-screen live player for a single channel. */
@Composable
fun PlayerScreen(
    channelId: String,
    onBack: () -> Unit,
    vm: PlayerViewModel = hiltViewModel(),
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val channel by vm.channel.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val playing by vm.playing.collectAsStateWithLifecycle()

    // Controls hide themselves five seconds after being shown.
    var controlsVisible by remember { mutableStateOf(true) }
    // The effect is keyed on controlsVisible, so it restarts on every change. Showing the controls
    // starts a fresh 5,000 ms countdown, and hiding them by tap cancels the pending one. A
    // hide-then-show within the window starts the timer over instead of adding a second delay.
    LaunchedEffect(controlsVisible) {
        if (controlsVisible) { kotlinx.coroutines.delay(5_000); controlsVisible = false }
    }

    // Picture-in-Picture support for the playing stream; the callback hides the controls.
    PipPlayer(playing) { controlsVisible = false }

    // Set once the video surface reports it is ready.
    var surfaceReady by remember { mutableStateOf(false) }

    // This flag is remembered for the composition, so only its first resume is skipped. A new
    // composition starts at false and skips its own first resume again.
    var resumed by remember { mutableStateOf(false) }
    // Keyed on Unit, the block runs on each ON_RESUME of the lifecycle owner for as long as this
    // composable stays in composition.
    androidx.lifecycle.compose.LifecycleResumeEffect(Unit) {
        // Skip the very first resume; on later resumes reload when the PiP state asks for it.
        if (resumed) {
            if (com.privonia.app.ui.common.Pip.shouldReloadOnResume()) vm.reload()
        } else {
            resumed = true
        }
        // LifecycleResumeEffect requires the block to end with onPauseOrDispose. Nothing is undone
        // on pause here.
        onPauseOrDispose { }
    }

    // Hide the status/navigation bars while the player is on screen; show them again when it leaves.
    val view = androidx.compose.ui.platform.LocalView.current
    androidx.compose.runtime.DisposableEffect(Unit) {
        // If the view's context is not itself an Activity, window is null. The safe calls below
        // then skip every bar change, so the bars stay visible.
        val window = (view.context as? android.app.Activity)?.window
        val controller = window?.let { androidx.core.view.WindowCompat.getInsetsController(it, view) }
        controller?.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        // With this behavior an edge swipe shows the bars only for a moment, and they then hide
        // again without leaving the immersive state.
        controller?.systemBarsBehavior =
            androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose { controller?.show(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
    }

    // This channel's EPG schedule, used by the info row and the EPG overlay.
    val epg = com.privonia.app.ui.common.rememberEpg(channel?.name)

    var epgOpen by remember { mutableStateOf(false) }
    // This handler is enabled only while the overlay is open, so a back press closes the overlay
    // first. When the overlay is closed, back goes to the next handler in the chain.
    BackHandler(enabled = epgOpen) { epgOpen = false }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black),
    ) {
        // The video surface is only attached while there is no error.
        if (error == null) {
            // These are collected inside the error == null branch, so their collection stops while
            // an error is shown and starts again when the branch returns.
            val videoAspect by vm.videoAspect.collectAsStateWithLifecycle()
            val videoScale by vm.scale.collectAsStateWithLifecycle()
            // The surface is handed to the view model before the local flag is set.
            com.privonia.app.ui.common.VideoSurface(
                videoAspect = videoAspect,
                scale = videoScale,
                onSurfaceReady = { vm.onSurfaceReady(it); surfaceReady = true },
                // Tap the stream to toggle the controls.
                onTap = { controlsVisible = !controlsVisible },
                fullScreen = true,
            )
        }

        // Buffering loader for the player.
        com.privonia.app.ui.common.LiveLoader(vm.player, hide = error != null)

        // The panel fills the screen at 90% black over the video and loader, so the stream behind
        // it is almost hidden while an error message is set.
        error?.let { msg ->
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier.background(Color(0xFF1B1D22)).padding(horizontal = 44.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(stringResource(R.string.player_channel_unavailable), color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(R.string.player_channel_no_signal), color = xtTextSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Retry uses the same vm.reload that the resume effect calls. Whether the
                        // panel goes away depends on the view model clearing error.
                        Button(onClick = vm::reload, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5A1F))) { Text(stringResource(R.string.common_retry)) }
                        OutlinedButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
                    }
                }
            }
        }

        // Controls overlay: back and title on top, player controls and channel info at the bottom.
        if (controlsVisible) {
            // The column covers the whole screen with 45% black, dimming the video behind both
            // control rows.
            Column(
                modifier = Modifier.align(Alignment.TopStart).fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top row: [Back] [Title]
                Row(
                    Modifier.padding(start = 12.dp, top = 28.dp, end = 12.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.size(64.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = Color.White)
                    }
                    Text(channel?.name.orEmpty(), color = Color.White, style = MaterialTheme.typography.titleLarge)
                }
                // This spacer takes all the leftover height, which pushes the next row to the
                // bottom edge.
                Box(Modifier.weight(1f))
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // [Volume] [Scale] [Cast]
                    val volume by vm.player.volume.collectAsStateWithLifecycle()
                    com.privonia.app.ui.common.VolumeControl(volume, { vm.player.setVolume(it) }, Color.White)
                    // Scale is collected again here because the earlier copy lives inside the
                    // error == null branch. This lets the menu show the current scale even while
                    // an error is up.
                    val videoScale by vm.scale.collectAsStateWithLifecycle()
                    com.privonia.app.ui.common.ScaleMenu(videoScale) { vm.setScale(it) }
                    com.privonia.app.ui.common.CastButton(channel?.name.orEmpty(), Color.White)
                    // [Play]
                    IconButton(onClick = { vm.togglePlay() }) {
                        Icon(
                            imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = stringResource(if (playing) R.string.player_pause else R.string.player_play),
                            tint = Color.White,
                        )
                    }
                    // A missing channel number becomes an empty string. For example, number 7
                    // formats player_live_fmt with "7".
                    val liveLabel = stringResource(R.string.player_live_fmt, (channel?.number ?: "").toString())
                    // If nowTitle returns null, nowText is empty and the line shows only the live
                    // label.
                    val nowText = com.privonia.app.ui.common.EpgText.nowTitle(epg)?.let { stringResource(R.string.player_now_fmt, it) }.orEmpty()
                    Text(
                        liveLabel + nowText,
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = xtTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                    // With an empty schedule, FreeNoticeText replaces the guide button, so the EPG
                    // overlay cannot be opened from the controls.
                    if (epg.isNotEmpty()) {
                        com.privonia.app.ui.common.EpgButton({ epgOpen = true }, modifier = Modifier.align(Alignment.CenterVertically).padding(start = 16.dp))
                    } else {
                        com.privonia.app.ui.common.FreeNoticeText(Modifier.align(Alignment.CenterVertically).padding(start = 16.dp))
                    }
                }

            }
        }

        // Full EPG overlay, opened from the guide button.
        if (epgOpen) {
            // As the last child of the Box, the overlay draws above the controls. Its close
            // callback clears epgOpen in the same way the back handler does.
            com.privonia.app.ui.common.EpgOverlay(channel?.name.orEmpty(), epg, { epgOpen = false })
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Intentionally empty: the player is not released here.
        }
    }
}
