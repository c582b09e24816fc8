/*
 * Plays one live channel full-screen on a phone, driven by the PlayerViewModel state flows for
 * channel, error, playing state, video aspect and scale. The video surface, loader, error card,
 * control overlay and EPG overlay are stacked in one black Box, and an active error suppresses
 * both the surface and the controls. Controls toggle on tap and hide themselves after five seconds
 * of error-free playback, and a callback handed to PipPlayer hides them too. System bars are
 * hidden while the screen is composed and shown again on dispose, and each resume after the first
 * may trigger a reload.
 */
package com.privonia.app.ui.phone

import android.app.Activity
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privonia.app.R
import com.privonia.app.ui.common.CastButton
import com.privonia.app.ui.common.EpgButton
import com.privonia.app.ui.common.EpgOverlay
import com.privonia.app.ui.common.FreeNoticeText
import com.privonia.app.ui.common.LiveLoader
import com.privonia.app.ui.common.Pip
import com.privonia.app.ui.common.PipPlayer
import com.privonia.app.ui.common.PhoneOrientation
import com.privonia.app.ui.common.ScaleMenu
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.common.playerSafeArea
import com.privonia.app.ui.common.rememberEpg
import com.privonia.app.ui.player.PlayerViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtTextSecondary

import kotlinx.coroutines.delay

/**
 * Live player for phones: plays a channel full-screen with overlay controls.
 */
@Composable
fun PhoneLivePlayerScreen(
    channelId: String,
    onBack: () -> Unit,
    model: PlayerViewModel = hiltViewModel(),
) {
    PhoneOrientation(useSensor = true)
    val channel by model.channel.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val playing by model.playing.collectAsStateWithLifecycle()
    val videoAspect by model.videoAspect.collectAsStateWithLifecycle()
    val scale by model.scale.collectAsStateWithLifecycle()
    // Starts true so the controls are visible on entry; the auto-hide effect below clears it once
    // playback is running.
    var showControls by remember { mutableStateOf(true) }
    // PipPlayer gets the current playing flag plus a callback that clears showControls, so the
    // overlay is not drawn whenever that callback fires.
    PipPlayer(playing) { showControls = false }

    // Nach kurzem Einblenden wieder ausblenden,
    // solange wirklich abgespielt wird und kein Fehler-Overlay offen ist.
    LaunchedEffect(showControls, playing, error != null) {
        // The effect restarts whenever a key changes, which cancels a pending delay: pausing
        // within the five seconds sets playing to false, so the controls stay up while paused.
        // Keying on error != null rather than on error means a switch from one error to another
        // does not restart it.
        if (showControls && playing && error == null) {
            delay(5_000)
            showControls = false
        }
    }

    // Das erste ON_RESUME überspringen; danach bei jedem Resume prüfen,
    // ob nach PiP neu verbunden werden soll.
    var hasResumed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is registered once and its block runs on every ON_RESUME;
    // hasResumed is remembered across those runs to tell the first resume from later ones.
    androidx.lifecycle.compose.LifecycleResumeEffect(Unit) {
        if (hasResumed) {
            // Nur neu laden, wenn Pip es verlangt.
            if (Pip.shouldReloadOnResume()) model.reload()
        } else {
            // The first resume happens when the screen is entered, so it only sets the flag and
            // never reloads.
            hasResumed = true
        }
        // The API requires this callback as the block's result; nothing needs undoing on pause.
        onPauseOrDispose { }
    }
    // Immersiv: Systemleisten ausblenden; beim Verlassen wieder einblenden.
    val view = LocalView.current
    // Keyed on view, so bars are hidden once per view and restored in onDispose when the screen
    // leaves composition.
    DisposableEffect(view) {
        // If the view's context is not itself an Activity, window and controller stay null and the
        // bars are neither hidden nor restored.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // Bars revealed by a swipe appear only transiently and hide again without further calls.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
    val epgChannel = channel?.name
    // The EPG list is looked up by channel name, which is null until the channel has loaded.
    val list = rememberEpg(epgChannel)
    var showEpg by remember { mutableStateOf(false) }
    // Enabled only while the EPG is open, so Back first closes the overlay; otherwise the press
    // reaches the outer handler.
    BackHandler(showEpg) { showEpg = false }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Bei aktivem Fehler keine Video-Fläche anzeigen.
        if (error == null) {
            // Taps are handled by the surface, so while an error is shown there is no tap target
            // to toggle controls.
            VideoSurface(
                videoAspect,
                scale = scale,
                onSurfaceReady = { model.onSurfaceReady(it) },
                onTap = { showControls = !showControls },
                fullScreen = true,
            )
        }

        // Hidden on error so the loader is not drawn under or over the error card.
        LiveLoader(model.player, hide = error != null)

        // A 90 percent black scrim covers everything drawn earlier in the Box.
        if (error != null) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1B1D22))
                        .padding(horizontal = 28.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.phone_channel_unavailable), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.phone_channel_no_signal), color = XtTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Retry asks the model to reload the current channel; the card stays until
                        // the model's error flow becomes null.
                        Button(onClick = { model.reload() }, colors = ButtonDefaults.buttonColors(containerColor = XtAccent)) {
                            Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.phone_retry))
                        }
                        OutlinedButton(onClick = onBack) {
                            Icon(Icons.Filled.ArrowBack, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.phone_back))
                        }
                    }
                }
            }
        }

        // Controls are suppressed during an error even if showControls is still true, so the error
        // card's buttons are the only actions then.
        if (showControls && error == null) {
            // Hochformat: 16:9-Zone mittig über die volle Breite;
            // Querformat: vollflächig innerhalb der sicheren Zone.
            val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
            // In portrait the overlay is a 16:9 band centred vertically, e.g. a 360dp-wide screen
            // gives a 202.5dp-tall band; in landscape it fills the screen and is inset by
            // playerSafeArea.
            Column(
                modifier = if (portrait) Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color.Black.copy(alpha = 0.45f))
                else Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .playerSafeArea(),
            ) {
                // Top: Zurück + Kanal-Titel (+LIVE-Badge)
                Row(
                    Modifier.fillMaxWidth().padding(start = 4.dp, top = if (portrait) 0.dp else 4.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PhoneBackButton(onBack)
                    Column(Modifier.weight(1f)) {
                        // Shows an empty title while the channel is still null; long names are cut
                        // to one line with an ellipsis.
                        Text(channel?.name ?: "", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The channel number is formatted into the string resource, or an empty
                        // string when unknown.
                        Text(stringResource(R.string.phone_live_channel_number, channel?.number?.toString() ?: ""), color = XtTextSecondary, fontSize = 11.sp)
                    }
                    // Google Cast
                    CastButton(channel?.name ?: "", Color.White, iconSize = 24.dp)
                    // RoundedCornerShape(50) means 50 percent corners, so the LIVE badge is a full
                    // pill and the dot below is a circle.
                    Row(
                        Modifier.clip(RoundedCornerShape(50)).background(XtAccent).padding(horizontal = 10.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(Color(0xFF0A0A0D)))
                        Text(stringResource(R.string.phone_live_badge), color = Color(0xFF0A0A0D), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.06.sp)
                    }
                }

                // Leerraum oberhalb des Play/Pause-Kreises
                Spacer(Modifier.weight(1f))
                // The spacers around this row share the leftover height 1 to 1.2, e.g. 110dp
                // leftover gives 50dp above and 60dp below, placing the circle slightly above
                // centre.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // The play circle is larger in landscape (72dp vs 52dp); navClick toggles
                    // playback through the model.
                    Box(
                        Modifier.size(if (portrait) 52.dp else 72.dp).clip(CircleShape).background(Color(0x99000000)).navClick { model.togglePlay() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon and its content description follow the playing flow, so they
                        // flip only after the model reports the new state.
                        Icon(
                            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = stringResource(if (playing) R.string.phone_pause else R.string.phone_play),
                            tint = Color.White,
                            modifier = Modifier.size(if (portrait) 28.dp else 34.dp),
                        )
                    }
                }
                // Leerraum unterhalb des Kreises
                Spacer(Modifier.weight(1.2f))

                // Bottom: Lautstärke · Videoratio · (Free-Hinweis oder EPG)
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = if (portrait) 4.dp else 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Volume is collected directly from the player rather than the view model, and
                    // changes are written back through setVolume.
                    val volume by model.player.volume.collectAsStateWithLifecycle()
                    com.privonia.app.ui.common.VolumeControl(volume, { model.player.setVolume(it) }, Color.White, width = 90.dp)
                    ScaleMenu(scale, { model.setScale(it) })
                    Spacer(Modifier.weight(1f))
                    // The EPG button appears only when the guide has entries; otherwise the free
                    // notice takes its place.
                    if (list.isNotEmpty()) EpgButton(onClick = { showEpg = true })
                    else FreeNoticeText()
                }
            }
        }

        // Drawn last in the Box so it covers video and controls; onClose clears the same flag the
        // back handler does.
        if (showEpg) EpgOverlay(channelName = channel?.name ?: "", programs = list, onClose = { showEpg = false })
    }
}
