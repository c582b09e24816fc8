/*
 * Wraps the values for one channel entry as a composable lambda, including its selection, focus,
 * title, progress and VideoScale along with its click, long-click, dismiss and sideways focus
 * callbacks; each invoke forwards them with the caller's Composer and changed flags to
 * homeScreenLambda4.
 */
package com.privonia.app.ui.home

import androidx.compose.runtime.Composer
import com.privonia.app.ui.common.VideoScale
import com.privonia.domain.model.Channel

/**
 * Captured once at construction; progress may be null, and that null reaches homeScreenLambda4 as
 * is.
 */
class HomeScreenLambda4(
    private val channel: Channel,
    private val selected: Boolean,
    private val startTime: Long,
    private val focused: Boolean,
    private val title: String,
    private val progress: Float?,
    private val scale: VideoScale,
    private val onClick: () -> Unit,
    private val onFocusLeft: (Boolean) -> Unit,
    private val onFocusRight: (Boolean) -> Unit,
    private val onLongClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedIndex: Int,
    private val visibleCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Runs on each call from composition with the same captured values.
     */
    override fun invoke(composer: Composer, changed: Int) {
        homeScreenLambda4(
            channel = channel,
            selected = selected,
            startTime = startTime,
            focused = focused,
            title = title,
            progress = progress,
            scale = scale,
            onClick = onClick,
            onFocusLeft = onFocusLeft,
            onFocusRight = onFocusRight,
            onLongClick = onLongClick,
            onDismiss = onDismiss,
            selectedIndex = selectedIndex,
            visibleCount = visibleCount,
            composer = composer,
            changed = changed
        )
    }
}
