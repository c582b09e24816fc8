/*
 * Full-screen video-on-demand player built with Compose, driven entirely by state flows collected
 * from a VodPlayerViewModel. VodPlayerScreen stacks its layers in one Box, where later children
 * draw on top: the video surface, resume prompt, buffering spinner, next-episode card, error
 * panel, subtitle cue, speed badge, control overlay and episodes panel. Local state decides when
 * the controls show. A counter bumped on key presses and transport taps restarts a five-second
 * auto-hide timer. Native key events go to an ArrowHold built from the view model's seekBy and
 * setSpeed. TrackMenu and CircleButton are small building blocks used by the control overlay.
 */
package com.privonia.app.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.CastButton
import com.privonia.app.ui.common.FreeNoticeText
import com.privonia.app.ui.common.MuteButton
import com.privonia.app.ui.common.NextEpisodeCard
import com.privonia.app.ui.common.PipPlayer
import com.privonia.app.ui.common.PlayerFullscreen
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.common.ScaleMenu
import com.privonia.app.ui.common.isNearEnd
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface3
import com.privonia.app.ui.theme.xtTextSecondary
import kotlinx.coroutines.delay

/**
 * Treats the value as bytes per second and uses integer division for the KB figure. For example,
 * 512000 gives kb = 500 and "500KB/S", while 1572864 gives kb = 1536, which is not below 1024, so
 * it shows "1.5MB/S". String.format uses the default locale, so the decimal separator follows the
 * device language.
 */
private fun formatSpeed(bps: Long): String {
    val kb = bps / 1024
    return if (kb < 1024) "${kb}KB/S" else "%.1fMB/S".format(bps / (1024.0 * 1024.0))
}

private fun formatTime(ms: Long): String {
    // Negative positions are clamped to zero before truncating to whole seconds. For example,
    // 3725000 ms gives total = 3725, h = 1, m = 2, s = 5 and "1:02:05", while 65000 ms drops the
    // hour field and gives "1:05".
    val total = (ms.coerceAtLeast(0L)) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * seriesId is handed back with an episode's contentId through onEpisodeSelected whenever another
 * episode is chosen. What happens next is left to the caller.
 */
@Composable
fun VodPlayerScreen(
    seriesId: String,
    programId: String,
    onBack: () -> Unit,
    onEpisodeSelected: (String, String) -> Unit = { _, _ -> },
    viewModel: VodPlayerViewModel = hiltViewModel()
) {
    val title by viewModel.title.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val isLoading by viewModel.loading.collectAsStateWithLifecycle()
    val isPlaying by viewModel.playing.collectAsStateWithLifecycle()
    val bps by viewModel.bandwidthBps.collectAsStateWithLifecycle()
    val videoReady by viewModel.videoReady.collectAsStateWithLifecycle()
    val isBuffering by viewModel.buffering.collectAsStateWithLifecycle()
    val volume by viewModel.volume.collectAsStateWithLifecycle()
    val progress by viewModel.progress.collectAsStateWithLifecycle()
    val audioTracks by viewModel.audioTracks.collectAsStateWithLifecycle()
    val selectedAudio by viewModel.selectedAudio.collectAsStateWithLifecycle()
    val subTracks by viewModel.subtitleTracks.collectAsStateWithLifecycle()
    val selectedSub by viewModel.selectedSubtitle.collectAsStateWithLifecycle()
    val subCue by viewModel.subtitleCue.collectAsStateWithLifecycle()
    val subSize by viewModel.subtitleSize.collectAsStateWithLifecycle()
    val videoAspect by viewModel.videoAspect.collectAsStateWithLifecycle()
    val scale by viewModel.scale.collectAsStateWithLifecycle()
    // Controls start visible so the user sees the overlay on entry. The auto-hide effect below
    // clears this flag.
    var controlsVisible by remember { mutableStateOf(true) }
    // Bumped on user activity so the auto-hide countdown starts over.
    var controlsActivity by remember { mutableStateOf(0) }
    var showEpisodes by remember { mutableStateOf(false) }
    // Closes the episodes panel and hides the controls together.
    val closeOverlays = {
        showEpisodes = false
        controlsVisible = false
    }
    // The lambda passed to PipPlayer hides the controls.
    PipPlayer(isPlaying) { controlsVisible = false }
    val speed by viewModel.speed.collectAsStateWithLifecycle()
    val resumePrompt by viewModel.resumePrompt.collectAsStateWithLifecycle()
    val hasEpisodes by viewModel.hasEpisodes.collectAsStateWithLifecycle()
    val prevEp by viewModel.previousEpisode.collectAsStateWithLifecycle()
    val nextEp by viewModel.nextEpisode.collectAsStateWithLifecycle()
    // Set only by the next-episode card's cancel action and remembered for the life of this
    // composition. After a dismissal the card stays hidden for the rest of the video.
    var nextDismissed by remember { mutableStateOf(false) }
    // Remembered once, so held-arrow state survives recomposition. Both the key handler and the
    // dispose hook below refer to this same instance.
    val hold = remember { ArrowHold(viewModel::seekBy, viewModel::setSpeed) }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Key events only reach the focused node, so take focus explicitly.
        runCatching { focusRequester.requestFocus() }
    }
    // Calls reset on the hold helper when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { hold.reset() } }

    // Auto-hide controls after inactivity while playing (not with overlays up).
    LaunchedEffect(controlsVisible, isPlaying, error != null, showEpisodes, controlsActivity) {
        // controlsActivity is one of the effect keys, so bumping it cancels the running delay and
        // starts a fresh one. For example, a key press 3 s after the controls appeared moves the
        // hide from t = 5 s to t = 8 s. Pausing, an error or an open episodes panel also cancels
        // the timer, so the controls stay up in those cases.
        if (controlsVisible && isPlaying && error == null && !showEpisodes) {
            delay(5000)
            controlsVisible = false
        }
    }

    PlayerFullscreen()

    // Keyed on hold and viewModel, so the handler is rebuilt only if one of those changes. The
    // value returned by hold.onKey tells onPreviewKeyEvent whether the event is consumed before
    // focused children see it.
    val onKey = remember(hold, viewModel) {
        { event: KeyEvent ->
            // Any key press brings the controls back; arrow taps and holds go to the hold logic.
            if (event.type == KeyEventType.KeyDown) { controlsVisible = true; controlsActivity++ }
            hold.onKey(event.nativeKeyEvent)
        }
    }

    // focusRequester sits before focusable so the requester attaches to this Box's focus target.
    // onPreviewKeyEvent lets the Box see keys before any focused child button does.
    Box(Modifier.fillMaxSize().background(Color.Black)
        .focusRequester(focusRequester)
        .onPreviewKeyEvent(onKey)
        .focusable()) {
        // The video surface is dropped while an error shows. Tapping it toggles the controls.
        if (error == null) {
            VideoSurface(videoAspect, scale, viewModel::onSurfaceReady, { controlsVisible = !controlsVisible }, fullScreen = true)
        }

        // Continue-watching prompt ("Resume at 12:34").
        if (resumePrompt != null && error == null) {
            // resumePrompt is a delegated property, so Kotlin cannot smart-cast it. The elvis
            // fallback only supplies a non-null Long; inside this branch the value is never null.
            val resumeAt = resumePrompt ?: 0L
            // Auto-resume once the countdown runs out.
            var resumeCountdown by remember { mutableStateOf(8) }
            // Keyed on resumePrompt and error, so a new prompt value restarts the count at 8.
            // Because the countdown state is remembered inside this branch, it is discarded once
            // the prompt clears. If error turns non-null mid-count, the loop stops and
            // resumePlayback is skipped.
            LaunchedEffect(resumePrompt, error) {
                resumeCountdown = 8
                while (resumeCountdown > 0 && error == null) {
                    delay(1000)
                    resumeCountdown--
                }
                if (error == null) {
                    viewModel.resumePlayback()
                }
            }
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)),
                contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .background(Color(0xFF1B1D22), RoundedCornerShape(20.dp))
                        .padding(horizontal = 56.dp, vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Icon(Icons.Filled.PlayArrow, null, Modifier.size(48.dp), tint = xtAccent)
                    Text(
                        stringResource(R.string.player_resume_title),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(R.string.player_resume_at, formatTime(resumeAt)),
                        color = xtTextSecondary,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The label shows the seconds left before auto-resume, re-rendered each time
                    // resumeCountdown drops.
                    Button(
                        onClick = { viewModel.resumePlayback() },
                        modifier = Modifier.width(320.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = xtAccent)
                    ) {
                        Text(
                            stringResource(R.string.player_resume_continue_fmt, resumeCountdown),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Declines the saved position; the view model's startFromBeginning decides how
                    // playback restarts.
                    OutlinedButton(
                        onClick = { viewModel.startFromBeginning() },
                        modifier = Modifier.width(320.dp)
                    ) { Text(stringResource(R.string.player_start_over)) }
                }
            }
        }

        // Buffering spinner + bandwidth meter.
        if (error == null && resumePrompt == null && (isLoading || !videoReady || isBuffering)) {
            // Hidden while the resume prompt or an error panel is up, so the spinner never draws
            // over them. Otherwise it shows while loading, before the first frame is ready, or
            // during rebuffering.
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CircularProgressIndicator(color = xtAccent, strokeWidth = 4.dp)
                Text(
                    text = if (bps == 0L) stringResource(R.string.common_connecting) else formatSpeed(bps),
                    color = xtTextSecondary,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        // "Next episode" card near the end of the video.
        nextEp?.let { ep ->
            val nearEnd = !nextDismissed && error == null && videoReady &&
                isNearEnd(progress.positionMs, progress.durationMs)
            if (nearEnd) {
                NextEpisodeCard(
                    next = ep,
                    positionMs = progress.positionMs,
                    durationMs = progress.durationMs,
                    onPlay = { onEpisodeSelected(seriesId, ep.contentId) },
                    onCancel = { nextDismissed = true }
                )
            }
        }

        // Composed after the video-related layers, so it draws over them. Retry asks the view
        // model to reload and Back leaves through onBack.
        if (error != null) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)),
                contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .background(Color(0xFF1B1D22))
                        .padding(horizontal = 44.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(stringResource(R.string.player_stream_unavailable),
                        color = Color.White, style = MaterialTheme.typography.titleLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        Button(onClick = { viewModel.reload() },
                            colors = ButtonDefaults.buttonColors(containerColor = xtAccent)) { Text(stringResource(R.string.common_retry)) }
                        OutlinedButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
                    }
                }
            }
        }

        // Subtitle cue overlay.
        if (error == null && subCue != null) {
            // The same smart-cast limit as the resume prompt applies. The empty-string fallback is
            // never shown because the branch requires a non-null cue.
            Text(
                subCue ?: "",
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(start = 48.dp, end = 48.dp, bottom = 96.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = when (subSize) {
                        // subSize is the index chosen in the size menu and maps to 9 × (index + 1)
                        // sp, with 18 sp as the 1x base. For example, index 2 ("1.5x") gives 27 sp
                        // and index 5 ("3x") gives 54 sp. Index 1 and any out-of-range value fall
                        // back to 18 sp.
                        0 -> 9.sp; 2 -> 27.sp; 3 -> 36.sp
                        4 -> 45.sp; 5 -> 54.sp; else -> 18.sp
                    }
                )
            )
        }

        // 2x speed indicator.
        if (speed > 1f && error == null) {
            Row(modifier = Modifier.align(Alignment.TopCenter)
                .padding(top = 32.dp)
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("2x", color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
                Icon(Icons.Filled.FastForward, null, tint = Color.White)
            }
        }

        // Control overlay.
        if (controlsVisible && error == null) {
            Column(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.padding(start = 12.dp, top = 28.dp, end = 12.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.size(64.dp)) {
                        Icon(Icons.Filled.ArrowBack, stringResource(R.string.common_back), tint = Color.White)
                    }
                    Text(
                        title, modifier = Modifier.weight(1f),
                        color = Color.White, style = MaterialTheme.typography.titleLarge,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // The episodes pill only sets showEpisodes. That also pauses auto-hide, since
                    // showEpisodes is one of the timer's conditions.
                    if (hasEpisodes) {
                        Row(
                            modifier = Modifier.padding(end = 8.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.14f))
                                .clickable { showEpisodes = true }
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Filled.VideoLibrary, null,
                                tint = Color.White, modifier = Modifier.size(22.dp))
                            Text(stringResource(R.string.player_episodes), color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall)
                        }
                    }
                }
                // Center transport: prev ep / rewind 10s / play-pause / forward 10s / next ep.
                Box(modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center) {
                    Row(horizontalArrangement = Arrangement.spacedBy(48.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The previous and next buttons appear only when the view model exposes
                        // such an episode, so the center row can hold three to five buttons.
                        prevEp?.let { ep ->
                            CircleButton(Icons.Filled.SkipPrevious, stringResource(R.string.player_prev_episode), 56.dp) {
                                onEpisodeSelected(seriesId, ep.contentId)
                            }
                        }
                        CircleButton(Icons.Filled.Replay10, stringResource(R.string.player_rewind_10), 64.dp) {
                            // Seeking also forces the controls on and bumps activity, so the
                            // overlay stays for another full five seconds after each tap.
                            viewModel.seekBy(-10_000); controlsVisible = true; controlsActivity++
                        }
                        CircleButton(
                            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            stringResource(if (isPlaying) R.string.player_pause else R.string.player_play), 84.dp
                        ) {
                            viewModel.togglePlay(); controlsVisible = true; controlsActivity++
                        }
                        CircleButton(Icons.Filled.Forward10, stringResource(R.string.player_forward_10), 64.dp) {
                            viewModel.seekBy(10_000); controlsVisible = true; controlsActivity++
                        }
                        nextEp?.let { ep ->
                            CircleButton(Icons.Filled.SkipNext, stringResource(R.string.player_next_episode), 56.dp) {
                                onEpisodeSelected(seriesId, ep.contentId)
                            }
                        }
                    }
                }
                // Bottom: seek bar on its own row + transport row.
                var seekValue by remember { mutableStateOf<Float?>(null) }
                val posF = progress.positionMs.toFloat()
                val durF = progress.durationMs.toFloat()
                // Keeps the slider range non-empty when the duration is still unknown. For
                // example, durationMs = 0 gives the range 0f..1f instead of 0f..0f.
                val safeDur = if (durF > 1f) durF else 1f
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(formatTime(progress.positionMs), color = Color.White,
                        style = MaterialTheme.typography.labelLarge)
                    Slider(
                        value = seekValue ?: posF.coerceAtMost(safeDur),
                        onValueChange = { seekValue = it },
                        onValueChangeFinished = {
                            seekValue?.let { viewModel.seekTo(it.toLong()) }
                            seekValue = null
                        },
                        valueRange = 0f..safeDur,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(
                            thumbColor = xtAccent,
                            activeTrackColor = xtAccent,
                            inactiveTrackColor = xtSurface3
                        )
                    )
                    Text(formatTime(progress.durationMs), color = Color.White,
                        style = MaterialTheme.typography.labelLarge)
                }
                Row(modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // This bottom play/pause calls togglePlay only and does not touch
                    // controlsVisible or controlsActivity.
                    IconButton(onClick = { viewModel.togglePlay() }) {
                        Icon(
                            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (isPlaying) stringResource(R.string.player_pause) else stringResource(R.string.player_play),
                            tint = Color.White
                        )
                    }
                    CastButton(title, Color.White)
                    // The mute button and the slider both write through setVolume on the 0..1
                    // scale, so they always reflect the same volume flow.
                    MuteButton(volume, { viewModel.setVolume(it) }, xtTextSecondary)
                    Slider(
                        value = volume, onValueChange = { viewModel.setVolume(it) },
                        valueRange = 0f..1f,
                        modifier = Modifier.width(110.dp),
                        colors = SliderDefaults.colors(
                            thumbColor = xtAccent,
                            activeTrackColor = xtAccent,
                            inactiveTrackColor = xtSurface3
                        )
                    )
                    // The audio and subtitle menus pass list indices both ways. The selected index
                    // comes from the view model and the picked index goes straight back to it.
                    TrackMenu(stringResource(R.string.player_audio), audioTracks, selectedAudio) { viewModel.selectAudioTrack(it) }
                    TrackMenu(stringResource(R.string.player_subtitles), subTracks, selectedSub) { viewModel.selectSubtitleTrack(it) }
                    // The six labels line up with the subSize cases in the cue overlay, index 0
                    // through 5.
                    TrackMenu(stringResource(R.string.player_size), listOf("0.5x","1x","1.5x","2x","2.5x","3x"), subSize) { viewModel.setSubtitleSize(it) }
                    ScaleMenu(scale) { viewModel.setScale(it) }
                    FreeNoticeText(modifier = Modifier.padding(start = 8.dp))
                }
            }
        }

        // The panel is composed on every pass and shown through the visible flag. Picking an
        // episode closes the panel before calling onEpisodeSelected. Closing runs closeOverlays,
        // which also hides the controls.
        EpisodesPanel(
            visible = showEpisodes && error == null, viewModel = viewModel,
            livePositionMs = progress.positionMs, liveDurationMs = progress.durationMs,
            onPlay = { ep ->
                showEpisodes = false
                onEpisodeSelected(seriesId, ep.contentId)
            }, onClose = closeOverlays
        )
    }
}

/**
 * Dropdown chip for picking an option by index. When options is non-empty, selected must be a
 * valid index, because the chip label reads options[selected] directly. With an empty list the
 * chip shows only the label and the menu opens with no items.
 */
@Composable
private fun TrackMenu(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(xtSurface3)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (options.isEmpty()) label else "$label: ${options[selected]}",
                color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
        // Tapping outside the menu or pressing back closes it without calling onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { i, text ->
                DropdownMenuItem(text = {
                    Text(text, fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal)
                },
                    onClick = { onSelect(i); open = false })
            }
        }
    }
}

/**
 * Round button with a translucent dark fill. The clip comes before background and clickable, so
 * the fill and the press ripple stay inside the circle. The icon is 55% of the diameter; for
 * example, size 64 dp gives a 35.2 dp icon and 84 dp gives 46.2 dp.
 */
@Composable
private fun CircleButton(icon: ImageVector, description: String, size: Dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(size)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, description, tint = Color.White, modifier = Modifier.size(size * 0.55f))
    }
}
