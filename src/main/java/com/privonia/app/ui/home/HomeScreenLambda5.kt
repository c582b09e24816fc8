/*
 * Captures a titled entry's display values, focus flags and callbacks as a composable lambda,
 * forwarding them with the caller's Composer and changed flags to homeScreenLambda5 each time it
 * is invoked.
 */
package com.privonia.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import com.privonia.app.ui.common.VideoScale

/**
 * subtitle and imageUrl may be null; onFocusRight takes no argument, unlike onFocusLeft and
 * onFocusUp, which both receive a Boolean.
 */
class HomeScreenLambda5(
    private val title: String,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val focused: Boolean,
    private val subtitle: String?,
    private val imageUrl: String?,
    private val scale: VideoScale,
    private val onFocusLeft: (Boolean) -> Unit,
    private val onFocusRight: () -> Unit,
    private val weight: Dp,
    private val onFocusUp: (Boolean) -> Unit,
    private val selectedIndex: Int,
    private val visibleCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The captured values stay the same between calls; only composer and changed vary.
     */
    override fun invoke(composer: Composer, changed: Int) {
        homeScreenLambda5(
            title = title,
            selected = selected,
            onClick = onClick,
            focused = focused,
            subtitle = subtitle,
            imageUrl = imageUrl,
            scale = scale,
            onFocusLeft = onFocusLeft,
            onFocusRight = onFocusRight,
            weight = weight,
            onFocusUp = onFocusUp,
            selectedIndex = selectedIndex,
            visibleCount = visibleCount,
            composer = composer,
            changed = changed
        )
    }
}
