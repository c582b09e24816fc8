/*
 * Shows a full-screen update prompt whose content follows AppUpdater.state, and shows nothing
 * while that state is Idle. In any other state it takes the release out of the current state and
 * shows a title, the version and the notes, then a section that depends on the step. The buttons
 * call AppUpdater's start, install, openPermissionSettings or later, and the dialog redraws when
 * those calls change the state. UpdateDialog and Buttons share one FocusRequester, which is asked
 * for focus again each time the state changes to a different class.
 */
package com.privonia.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.update.AppUpdater.State
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.tv.TvButton
import kotlinx.coroutines.delay

/**
 * In-app update dialog — TV-style focus navigation, no scrim the user can
 * dismiss by clicking outside.
 * Driven entirely by [AppUpdater.state]; show only while non-Idle.
 *
 * Focus choreography: the primary button requests focus whenever the state
 * machine moves to a new step, so a D-pad user can keep pressing OK through
 * the whole flow (Update → Install).
 * Mandatory releases render no dismiss button at all.
 */
@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    val state by AppUpdater.state.collectAsStateWithLifecycle()
    // Returning here also skips the remember and LaunchedEffect calls below, so any focus effect
    // still running is cancelled once the state goes back to Idle.
    if (state is State.Idle) return

    // The state is read through a property delegate, so Kotlin cannot smart-cast it; binding it to
    // s lets each branch reach its release.
    val release = when (val s = state) {
        is State.Available -> s.release
        is State.Downloading -> s.release
        is State.NeedsPermission -> s.release
        is State.ReadyToInstall -> s.release
        is State.Failed -> s.release
        State.Idle -> return // unreachable — early-returned above
    }
    // Downloading can't be dismissed, and neither can releases marked
    // mandatory.
    val dismissable = !release.mandatory && state !is State.Downloading

    val primaryFocus = remember { FocusRequester() }
    val config = LocalConfiguration.current
    // A 411dp-wide phone counts as compact and gets tighter padding and button spacing; a
    // 960dp-wide TV layout does not.
    val compact = config.screenWidthDp < 480

    // Back press is already turned off when the dialog can't be dismissed, so checking dismissable
    // again in this callback is a second guard; a click outside never dismisses.
    Dialog(
        onDismissRequest = { if (dismissable) AppUpdater.later() },
        properties = DialogProperties(
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With usePlatformDefaultWidth off, this Box covers the whole window and draws its own 60%
        // black dim layer behind the card.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = .6f)),
            contentAlignment = Alignment.Center,
        ) {
            // The order of the modifiers matters here. The first padding acts as a margin outside
            // the rounded card, and the second padding insets the content inside the card's
            // background.
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .padding(if (compact) 16.dp else 24.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(XtSurface)
                    .padding(horizontal = if (compact) 20.dp else 32.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(
                        if (release.mandatory) R.string.update_required
                        else R.string.update_available
                    ),
                    color = XtText, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "EpicTV ${release.versionName}",
                    color = XtAccent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                // Notes are shown only when they contain something other than whitespace. Their
                // height is capped at 200dp, and longer text scrolls inside that box.
                if (release.notes.isNotBlank()) {
                    Text(
                        release.notes,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 200.dp)
                            .verticalScroll(rememberScrollState())
                            .clip(RoundedCornerShape(12.dp))
                            .background(XtSurface2)
                            .padding(16.dp),
                        color = XtTextSecondary, fontSize = 16.sp,
                    )
                }
                // Downloading shows no buttons, so the focus request below has nothing to attach
                // to during this step.
                when (val s = state) {
                    is State.Downloading -> {
                        // Progress is treated as a fraction and cut down to a whole percent, so
                        // 0.456 shows as 45.
                        Text(
                            stringResource(
                                R.string.update_downloading_fmt,
                                (s.progress * 100).toInt(),
                            ),
                            color = XtText, fontSize = 16.sp,
                        )
                        LinearProgressIndicator(
                            progress = { s.progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = XtAccent,
                            trackColor = XtSurface2,
                        )
                    }
                    is State.NeedsPermission -> {
                        Text(
                            stringResource(R.string.update_permission_hint),
                            color = XtText, fontSize = 15.sp, textAlign = TextAlign.Center,
                        )
                        Buttons(
                            compact, primaryFocus,
                            stringResource(R.string.update_open_settings),
                            { AppUpdater.openPermissionSettings(context) },
                            dismissable,
                        )
                    }
                    is State.ReadyToInstall -> {
                        Buttons(
                            compact, primaryFocus,
                            stringResource(R.string.update_install),
                            { AppUpdater.install(context) },
                            dismissable,
                        )
                    }
                    is State.Failed -> {
                        Text(s.message, color = XtText, fontSize = 15.sp,
                            textAlign = TextAlign.Center)
                        Buttons(
                            compact, primaryFocus,
                            stringResource(R.string.common_retry),
                            { AppUpdater.start(context) },
                            dismissable,
                        )
                    }
                    else -> {
                        Buttons(
                            compact, primaryFocus,
                            stringResource(R.string.update_update),
                            { AppUpdater.start(context) },
                            dismissable,
                        )
                    }
                }
            }
        }
    }

    // Keep the D-pad on the primary button as the flow advances. Keyed on the
    // state's class so routine progress frames don't re-request focus.
    LaunchedEffect(state::class) {
        // The wait gives the new step's primary button time to be composed and attached. If no
        // button is attached, as in Downloading, requestFocus throws and runCatching swallows the
        // error.
        delay(150)
        runCatching { primaryFocus.requestFocus() }
    }
}

/**
 * Lays out the primary action, tied to the shared FocusRequester, with an optional Later button.
 */
@Composable
private fun Buttons(
    compact: Boolean, primaryFocus: FocusRequester,
    primaryLabel: String, onPrimary: () -> Unit, dismissable: Boolean,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp)) {
        TvButton(primaryLabel, primary = true, focusRequester = primaryFocus,
            compact = compact, onClick = onPrimary)
        // Later calls the same AppUpdater.later as the dialog's dismiss callback, and it is hidden
        // in exactly the cases where back press is also turned off.
        if (dismissable) {
            TvButton(stringResource(R.string.update_later), primary = false,
                compact = compact, onClick = AppUpdater::later)
        }
    }
}
