package com.privonia.app.ui.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Escala la densidad de [content] segun la escala de UI guardada, si [scaled] es true. */
@Composable
fun TvScaledContent(
    scaled: Boolean,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // load() solo lee la preferencia la primera vez.
    remember(ctx, scaled) { if (scaled) TvUiScale.load(ctx) }
    val idx = TvUiScale.index.collectAsStateWithLifecycle().value
    // Before load() the index is -1, and getOrElse then falls back to 1f. Unscaled content always
    // uses 1f.
    val scale = if (scaled) TvUiScale.OPTIONS.getOrElse(idx) { 1f } else 1f
    val screenDensity = LocalDensity.current
    val scaledDensity = remember(screenDensity, scale) {
        // With density 2.0 and option 0.8, the result is 1.6, so 100.dp draws 160 px instead of
        // 200. sp sizes shrink the same way because they also depend on density.
        Density(density = screenDensity.density * scale, fontScale = screenDensity.fontScale)
    }
    CompositionLocalProvider(LocalDensity provides scaledDensity, content = content)
}
