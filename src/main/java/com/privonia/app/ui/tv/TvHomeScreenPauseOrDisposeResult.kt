package com.privonia.app.ui.tv

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Pausing or leaving the TV home screen has nothing to release.
internal fun LifecycleResumePauseEffectScope.tvHomePauseOrDispose(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
