/*
 * Private helpers for a TV home screen that read and write Compose MutableState values and react
 * to resume, back-press and destination events. The resume handler uses a ready flag, so only
 * resumes after the first reach the model. Back handling follows a fixed priority across three
 * states and a focus requester. Destination selection stops the preview when leaving INICIO, then
 * either calls a callback or stores the destination.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.privonia.app.ui.home.HomeViewModel

private fun destOf(state: MutableState<TvDest>): TvDest =
    state.value

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReady(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// El primer resume solo marca el estado; los siguientes avisan al modelo.
private fun onResumeEffect(
    model: HomeViewModel,
    state: MutableState<Boolean>,
    scope: LifecycleResumePauseEffectScope,
): LifecyclePauseOrDisposeEffectResult = scope.run {
    // The first resume only sets the flag, so model.onResumed runs from the second resume on.
    if (readReady(state)) model.onResumed() else writeReady(state, true)
    // Nothing is done on pause, but the scope requires this result.
    onPauseOrDispose { }
}

private fun handleBack(
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    requester: FocusRequester,
    state2: MutableState<TvDest>,
) {
    // Closing an open state comes first, so a back press never changes the destination while it is
    // open.
    if (readOpen(state)) {
        writeOpen(state, false)
    } else if (!readFlag(state1)) {
        // runCatching stops a failed focus request, such as an unattached requester, from throwing
        // out of the back handler.
        runCatching { requester.requestFocus() }
    } else if (destOf(state2) != TvDest.INICIO) {
        setDest(state2, TvDest.INICIO)
    } else {
        // Back on INICIO with nothing open sets the open state to true.
        writeOpen(state, true)
    }
}

private fun onDestSelected(
    model: HomeViewModel,
    onLive: () -> Unit,
    onAdult: () -> Unit,
    onMundo: () -> Unit,
    onPluto: () -> Unit,
    onUltra: () -> Unit,
    scope: BoxScope,
    state: MutableState<TvDest>,
    requester: FocusRequester,
    d: TvDest,
) = scope.run {
    // Salir de inicio detiene la previsualización.
    if (d != TvDest.INICIO) {
        model.stopPreview()
    }
    // The five callback destinations leave the stored destination unchanged. Every other value,
    // including INICIO, is stored and then gets focus.
    when (d) {
        TvDest.LIVE -> onLive()
        TvDest.ADULT -> onAdult()
        TvDest.MUNDO -> onMundo()
        TvDest.PLUTO -> onPluto()
        TvDest.ULTRA -> onUltra()
        else -> {
            setDest(state, d)
            runCatching { requester.requestFocus() }
        }
    }
}
