/*
 * Shows the full-screen phone player for a VOD title. PhoneVodPlayerScreen collects every player
 * flow from VodPlayerViewModel and stacks its layers in one Box, in order: the video, a loading
 * spinner, the subtitle text, the next-episode card, the controls, the resume prompt and the error
 * panel. Later layers draw over earlier ones. Controls hide themselves after 5 seconds while
 * playing, and the LaunchedEffect keys restart that timer. PhoneTrackMenu lists the audio,
 * subtitle and size options and reports a group and index back. phoneTime formats the millisecond
 * positions.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.CastButton
import com.privonia.app.ui.common.NextEpisodeCard
import com.privonia.app.ui.common.PhoneOrientation
import com.privonia.app.ui.common.PipPlayer
import com.privonia.app.ui.common.PlayerFullscreen
import com.privonia.app.ui.common.ScaleMenu
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.common.isNearEnd
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface3
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.vod.VodPlayerViewModel
import kotlinx.coroutines.delay

/**
 * Negative input is clamped to 0, and the value is truncated to whole seconds. Hours appear only
 * when present. Example: 3_725_000 ms gives s = 3725 and h = 1, so "1:02:05". 65_000 ms gives
 * "1:05", and -500 gives "0:00".
 */
private fun phoneTime(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000L
    val h = s / 3600L
    return if (h > 0) "%d:%02d:%02d".format(h, s / 60L % 60L, s % 60L) else "%d:%02d".format(s / 60L, s % 60L)
}

/**
 * Reproductor VOD del teléfono, en horizontal: toque para mostrar los controles (se ocultan a los
 * 5 s), ±10 s, audio y subtítulos, tamaño de subtítulos, formato de imagen, bloqueo de la pantalla
 * y el diálogo para continuar donde se dejó. [playSeries] abre otro episodio de la serie.
 */
@Composable
fun PhoneVodPlayerScreen(
    seriesId: String,
    programId: String,
    goBack: () -> Unit,
    playSeries: (String, String) -> Unit,
    viewModel: VodPlayerViewModel = hiltViewModel(),
) {
    PhoneOrientation(useSensor = true)
    PlayerFullscreen()
    val title by viewModel.title.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val playing by viewModel.playing.collectAsStateWithLifecycle()
    val bps by viewModel.bandwidthBps.collectAsStateWithLifecycle()
    val videoReady by viewModel.videoReady.collectAsStateWithLifecycle()
    val buffering by viewModel.buffering.collectAsStateWithLifecycle()
    val progress by viewModel.progress.collectAsStateWithLifecycle()
    val audioTracks by viewModel.audioTracks.collectAsStateWithLifecycle()
    val selectedAudio by viewModel.selectedAudio.collectAsStateWithLifecycle()
    val subTracks by viewModel.subtitleTracks.collectAsStateWithLifecycle()
    val selectedSub by viewModel.selectedSubtitle.collectAsStateWithLifecycle()
    val subCue by viewModel.subtitleCue.collectAsStateWithLifecycle()
    val subSize by viewModel.subtitleSize.collectAsStateWithLifecycle()
    val videoAspect by viewModel.videoAspect.collectAsStateWithLifecycle()
    val scale by viewModel.scale.collectAsStateWithLifecycle()
    val resumePrompt by viewModel.resumePrompt.collectAsStateWithLifecycle()
    val nextEp by viewModel.nextEpisode.collectAsStateWithLifecycle()
    var controlsVisible by remember { mutableStateOf(true) }
    var locked by remember { mutableStateOf(false) }
    var nextDismissed by remember { mutableStateOf(false) }
    // interactions is never shown. It is only a LaunchedEffect key, and bumping it on each button
    // press restarts the hide timer even when controlsVisible is already true.
    var interactions by remember { mutableStateOf(0) }
    // seekValue holds the slider position while the user drags and is null otherwise. A non-null
    // value both pins the slider thumb and stops the hide timer.
    var seekValue by remember { mutableStateOf<Float?>(null) }
    PipPlayer(playing) { controlsVisible = false }
    // Any change to these keys cancels the running delay and starts over. The controls hide 5 s
    // after the last change, but only while they are visible, playing, error-free and not being
    // dragged. locked is not part of the condition, so the lone unlock button hides on the same
    // timer.
    LaunchedEffect(controlsVisible, playing, error != null, locked, interactions, seekValue != null) {
        if (controlsVisible && playing && error == null && seekValue == null) {
            delay(5000)
            controlsVisible = false
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // With an error the surface is left out entirely, and the error panel at the end covers
        // the screen instead.
        if (error == null) {
            VideoSurface(videoAspect, scale, viewModel::onSurfaceReady, { controlsVisible = !controlsVisible }, fullScreen = true)
        }
        // The spinner stays hidden while the resume prompt is up, even if the video is not ready,
        // so it never shows over that dialog. A bandwidth of 0 shows the connecting text instead
        // of a speed.
        if (error == null && resumePrompt == null && (loading || !videoReady || buffering)) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(color = XtAccent, strokeWidth = 3.dp)
                Text(if (bps == 0L) stringResource(R.string.phone_connecting) else formatPhoneSpeed(bps), color = XtTextSecondary, fontSize = 12.sp)
            }
        }
        if (error == null && subCue != null) {
            // subCue is a delegated local property, so the null check above does not smart-cast
            // it, and the elvis operator gives Text a non-null String. The index is clamped to
            // 0..5, so a stored 9 draws at 48 sp.
            Text(
                subCue ?: "",
                Modifier.align(Alignment.BottomCenter).padding(start = 32.dp, end = 32.dp, bottom = 56.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White, textAlign = TextAlign.Center,
                // Same size steps as the size menu: index i is 8sp × (i + 1).
                fontSize = (8 * (subSize.coerceIn(0, 5) + 1)).sp,
            )
        }
        // The card needs a next episode that the user has not dismissed, no error, a ready video
        // and isNearEnd on the current progress. Choosing it calls playSeries with this seriesId
        // and the episode's contentId.
        nextEp?.let { ep ->
            if (!nextDismissed && error == null && videoReady && isNearEnd(progress.positionMs, progress.durationMs)) {
                NextEpisodeCard(ep, progress.positionMs, progress.durationMs, { playSeries(seriesId, ep.contentId) }, { nextDismissed = true }, bottomPadding = 64.dp)
            }
        }

        // The resume prompt and the error panel both suppress the controls, so neither one has
        // player buttons drawn underneath it.
        if (controlsVisible && error == null && resumePrompt == null) {
            // Locking hides every control, including the back button and the slider. The only way
            // out is this button, which appears whenever controlsVisible becomes true again.
            if (locked) {
                // Locked: only the unlock button answers touches.
                PhoneRoundButton(Icons.Filled.LockOpen, stringResource(R.string.phone_unlock), 48.dp, Modifier.align(Alignment.CenterStart).padding(start = 24.dp)) { locked = false }
            } else {
                // The dim layer fills the screen. Rows inside it are top bar, centered transport
                // with weight(1f), progress slider and track options.
                Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        PhoneBackButton(goBack)
                        Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), color = Color.White, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        CastButton(title, Color.White)
                        PhoneRoundButton(Icons.Filled.Lock, stringResource(R.string.phone_lock), 40.dp) { locked = true }
                    }
                    // Each transport button also forces controlsVisible to true and bumps
                    // interactions, so the 5 s hide countdown restarts after every press. Seeks
                    // are ±10_000 ms relative to the current position.
                    Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(40.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                        PhoneRoundButton(Icons.Filled.Replay10, stringResource(R.string.phone_rewind_10), 52.dp) { viewModel.seekBy(-10_000); controlsVisible = true; interactions++ }
                        PhoneRoundButton(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            stringResource(if (playing) R.string.phone_pause else R.string.phone_play), 68.dp) { viewModel.togglePlay(); controlsVisible = true; interactions++ }
                        PhoneRoundButton(Icons.Filled.Forward10, stringResource(R.string.phone_forward_10), 52.dp) { viewModel.seekBy(10_000); controlsVisible = true; interactions++ }
                    }
                    // The slider range must not be empty. An unknown duration of 0 gives 0..1
                    // here, with the thumb clamped to 0. A position beyond the duration is clamped
                    // to its end.
                    val safeDur = progress.durationMs.toFloat().coerceAtLeast(1f)
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(phoneTime(progress.positionMs), color = Color.White, fontSize = 12.sp)
                        // Dragging changes only seekValue, so the player is not asked to seek on
                        // every movement. On release the single seekTo goes out and seekValue is
                        // cleared, and the thumb returns to following progress.positionMs.
                        Slider(
                            value = seekValue ?: progress.positionMs.toFloat().coerceIn(0f, safeDur),
                            onValueChange = { seekValue = it },
                            onValueChangeFinished = { seekValue?.let { viewModel.seekTo(it.toLong()) }; seekValue = null },
                            valueRange = 0f..safeDur,
                            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                            colors = SliderDefaults.colors(thumbColor = XtAccent, activeTrackColor = XtAccent, inactiveTrackColor = XtSurface3),
                        )
                        Text(phoneTime(progress.durationMs), color = Color.White, fontSize = 12.sp)
                    }
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Audio and subtitles share one menu as two groups. Group 0 routes the
                        // index to selectAudioTrack and group 1 to selectSubtitleTrack, and the
                        // selected list gives the mark for each group in the same order.
                        PhoneTrackMenu(Icons.Filled.Subtitles, stringResource(R.string.phone_audio_subtitles),
                            listOf(stringResource(R.string.phone_info_audio) to audioTracks, stringResource(R.string.phone_info_subtitles) to subTracks),
                            listOf(selectedAudio, selectedSub)) { group, i ->
                            if (group == 0) viewModel.selectAudioTrack(i) else viewModel.selectSubtitleTrack(i)
                        }
                        // This menu has a single group, so the group argument is ignored. The
                        // option index 0..5 is stored with setSubtitleSize and read back as
                        // subSize for the subtitle text above.
                        PhoneTrackMenu(Icons.Filled.TextFields, stringResource(R.string.phone_subtitle_size),
                            listOf(stringResource(R.string.phone_subtitle_size) to listOf("0.5x", "1x", "1.5x", "2x", "2.5x", "3x")),
                            listOf(subSize)) { _, i -> viewModel.setSubtitleSize(i) }
                        Text(stringResource(R.string.phone_aspect_format), color = XtTextSecondary, fontSize = 12.sp)
                        ScaleMenu(scale) { viewModel.setScale(it) }
                    }
                }
            }
        }

        // The prompt is drawn after the controls and has an 85% black backdrop. Starting over and
        // resuming both go to the view model.
        if (resumePrompt != null && error == null) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.background(Color(0xFF1B1D22), RoundedCornerShape(20.dp)).padding(horizontal = 28.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.phone_resume_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.phone_resume_message), color = XtTextSecondary, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(onClick = { viewModel.startFromBeginning() }) { Text(stringResource(R.string.phone_start_over)) }
                        Button(onClick = { viewModel.resumePlayback() }, colors = ButtonDefaults.buttonColors(containerColor = XtAccent)) {
                            // resumePrompt is a delegated local property, so it cannot be
                            // smart-cast, hence the 0L fallback. Its value is formatted as
                            // milliseconds, for example 125_000 shows as "2:05".
                            Text(stringResource(R.string.phone_resume_continue) + " · " + phoneTime(resumePrompt ?: 0L))
                        }
                    }
                }
            }
        }

        // This panel is drawn last, over everything. The other layers also check error, so only
        // the video-free black backdrop sits behind it. Reload goes to the view model and Back
        // uses goBack.
        if (error != null) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(stringResource(R.string.phone_stream_unavailable), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(onClick = { viewModel.reload() }, colors = ButtonDefaults.buttonColors(containerColor = XtAccent)) { Text(stringResource(R.string.phone_reload)) }
                        OutlinedButton(onClick = goBack) { Text(stringResource(R.string.phone_back)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PhoneRoundButton(icon: ImageVector, description: String, size: androidx.compose.ui.unit.Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The icon is sized at 55% of the button, for example about 28.6 dp inside a 52 dp button. The
    // round translucent backing keeps it readable over the video.
    IconButton(onClick = onClick, modifier = modifier.size(size).background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(50))) {
        Icon(icon, description, Modifier.size(size * 0.55f), tint = Color.White)
    }
}

/** Botón con un menú de listas de pistas; la elegida de cada lista va marcada. */
@Composable
private fun PhoneTrackMenu(
    icon: ImageVector,
    description: String,
    groups: List<Pair<String, List<String>>>,
    selected: List<Int>,
    onSelect: (group: Int, index: Int) -> Unit,
) {
    // open belongs to each menu instance, so the two track menus open and close independently.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(icon, description, tint = Color.White) }
        DropdownMenu(open, { open = false }) {
            // Each group has a label, a divider before it except for the first, and its options.
            // Group g reports its index back through onSelect(g, i).
            groups.forEachIndexed { g, (label, options) ->
                if (g > 0) HorizontalDivider()
                Text(label, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = XtTextSecondary, fontSize = 12.sp)
                // An option is marked when its index equals selected for that group. getOrNull
                // gives null for a missing group, so no option in that group is marked. Picking an
                // option closes the menu after reporting it.
                options.forEachIndexed { i, option ->
                    DropdownMenuItem(
                        text = { Text(option, color = if (i == selected.getOrNull(g)) XtAccent else Color.Unspecified) },
                        onClick = { onSelect(g, i); open = false },
                    )
                }
            }
        }
    }
}
