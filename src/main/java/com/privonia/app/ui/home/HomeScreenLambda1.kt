/*
 * Packages a fixed set of channel-list values and callbacks as a composable lambda object: the
 * constructor captures them, and each invoke hands them to homeScreenLambda1 along with the
 * caller's Composer and changed flags.
 */
package com.privonia.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.domain.model.Channel

/**
 * Every field is read-only, so content that needs new values, such as a different query or
 * selectedIndex, has to get a new instance.
 */
class HomeScreenLambda1(
    private val groups: List<ChannelGroup>,
    private val channel: Channel,
    private val channels: List<Channel>,
    private val onSelectChannel: (Long) -> Unit,
    private val itemWidth: Dp,
    private val onFocusLeft: (Boolean) -> Unit,
    private val onFocusRight: (Boolean) -> Unit,
    private val onFocusUp: (Boolean) -> Unit,
    private val onFocusDown: () -> Unit,
    private val openGroups: Set<Long>,
    private val onOpenGroups: (Set<Long>) -> Unit,
    private val query: String,
    private val onSearchClear: () -> Unit,
    private val selectedIndex: Int,
    private val visibleCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Composition calls this with its Composer and changed flags, and both are passed through
     * untouched.
     */
    override fun invoke(composer: Composer, changed: Int) {
        homeScreenLambda1(
            groups = groups,
            channel = channel,
            channels = channels,
            onSelectChannel = onSelectChannel,
            itemWidth = itemWidth,
            onFocusLeft = onFocusLeft,
            onFocusRight = onFocusRight,
            onFocusUp = onFocusUp,
            onFocusDown = onFocusDown,
            openGroups = openGroups,
            onOpenGroups = onOpenGroups,
            query = query,
            onSearchClear = onSearchClear,
            selectedIndex = selectedIndex,
            visibleCount = visibleCount,
            composer = composer,
            changed = changed
        )
    }
}
