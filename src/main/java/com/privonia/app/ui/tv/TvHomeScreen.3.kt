package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val RAIL_PAD = 24.dp
private fun readPx(w: MutableState<Int>) = w.value
private fun writePx(w: MutableState<Int>, v: Int) { w.value = v }
private fun centerOn(density: androidx.compose.ui.unit.Density, state: androidx.compose.foundation.ScrollState, scope: kotlinx.coroutines.CoroutineScope, widthPx: MutableState<Int>, idx: Int, animate: Boolean) {
    // Zero width means the rail hasn't been measured yet, so centering would be wrong.
    if (readPx(widthPx) <= 0) return
    val cardPx = with(density) { 42.dp.toPx() }
    // Each card advances by its width plus a 2.dp gap.
    val pitchPx = with(density) { (42.dp + 2.dp).toPx() }
    val padPx = with(density) { RAIL_PAD.toPx() }
    // center the card within widthPx; clamp to maxValue to stay in range
    val target = (padPx + idx * pitchPx - (readPx(widthPx) - cardPx) / 2f)
        .toInt().coerceIn(0, state.maxValue)
    // Scroll calls suspend, so they run in the scope.
    scope.launch { if (animate) state.animateScrollTo(target) else state.scrollTo(target) }
}
