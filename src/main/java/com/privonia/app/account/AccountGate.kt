/*
 * Chooses what fills the whole app from the account session's state flow: a plain background while
 * loading, the login screen when logged out, and the real content when active. In the active case
 * a modal dialog is layered over the content whenever the session exposes a non-null interruption.
 * Closing that dialog, by button or by dismissal, calls back into the session to clear it. Both
 * flows are collected with lifecycle awareness, so updates pause while the host is below the
 * started state.
 */
package com.privonia.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.theme.xtBackground
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.app.ui.tv.TvButton
import kotlinx.coroutines.delay

/**
 * Puerta de acceso a Xuper Play. Según el estado de [AccountSession]:
 *
 * - Loading: fondo sólido neutro.
 * - LoggedOut: pantalla de login que ocupa toda la app.
 * - Active: renderiza el contenido real + el diálogo de interrupción si
 *   [AccountSession.interruption] no es nulo.
 */
@Composable
fun AccountGate(content: @Composable () -> Unit) {
    // Reading the state through a delegate makes each new value from the session recompose the
    // gate, which can swap the entire screen at once.
    val st by AccountSession.state.collectAsStateWithLifecycle()

    // Binding the value to s lets the LoggedOut branch smart-cast and read its message.
    when (val s = st) {
        AccountSession.State.Loading -> {
            Box(Modifier.fillMaxSize().background(xtBackground))
        }
        is AccountSession.State.LoggedOut -> {
            // The logged-out message is passed on as a key; turning it into text is left to
            // LoginScreen.
            LoginScreen(messageKey = s.message)
        }
        is AccountSession.State.Active -> {
            content()
            // Composed after the content so it sits above it; it composes nothing while there is
            // no interruption.
            InterruptionDialog()
        }
    }
}

@Composable
private fun InterruptionDialog() {
    val interruption by AccountSession.interruption.collectAsStateWithLifecycle()
    // The early return means neither the dialog nor the focus effect exists until the session
    // posts an interruption.
    val info = interruption ?: return
    val focus = remember { FocusRequester() }

    // Back presses and outside taps go through the same dismiss call as the button, so every way
    // out clears the interruption.
    Dialog(onDismissRequest = { AccountSession.dismissInterruption() }) {
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF121217))
                .border(1.dp, Color(0xFF262630), RoundedCornerShape(24.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.account_stopped_title),
                color = xtText,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Text(
                info.message,
                color = xtTextSecondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )
            TvButton(
                text = stringResource(R.string.account_ok),
                primary = true,
                focusRequester = focus,
                onClick = { AccountSession.dismissInterruption() },
            )
        }
    }

    // Da el foco al botón tras un breve retardo para que el diálogo ya esté
    // compuesto.
    LaunchedEffect(info) {
        // The effect is keyed on info, so each new interruption restarts this wait and focus
        // request.
        delay(150)
        // If the button is not yet attached, requestFocus throws; runCatching drops that and focus
        // stays where it was.
        runCatching { focus.requestFocus() }
    }
}
