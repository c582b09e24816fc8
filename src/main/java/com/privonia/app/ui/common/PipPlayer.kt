package com.privonia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/** Registers this player with [Pip] while composed and calls [onEnterPip] once PiP mode becomes active. */
@Composable
fun PipPlayer(enabled: Boolean, onEnterPip: () -> Unit) {
    // Identity-only key kept across recompositions, so each player registers and unregisters
    // separately.
    val token = remember { object {} }
    DisposableEffect(token, enabled) {
        Pip.register(token, enabled)
        onDispose { Pip.unregister(token) }
    }
    val inPip by Pip.inPip.collectAsState()
    // Runs again only when inPip changes, so onEnterPip fires once per entry.
    LaunchedEffect(inPip) { if (inPip) onEnterPip() }
}

@Composable
fun rememberInPip(): Boolean = Pip.inPip.collectAsState().value
