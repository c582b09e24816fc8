/*
 * Merges seed live groups with adult groups built from the ultra categories, adding the ultra
 * groups only when showAdult is true.
 */
package com.privonia.app.ui.home

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.common.buildChannelGroups
import com.privonia.app.ui.ultra.buildUltraGroups
import com.privonia.data.seed.LiveCategory

internal suspend fun combineChannelGroups(liveCategories: List<LiveCategory>, ultraCategories: List<LiveCategory>, showAdult: Boolean): List<ChannelGroup> {
    // With showAdult false, seed groups whose names isAdultGroup flags are dropped.
    val seedGroups = buildChannelGroups(liveCategories).filter { showAdult || !isAdultGroup(it.name) }
    // Ultra groups not flagged as adult are discarded, and seed groups come first in the result.
    val ultra = if (showAdult) buildUltraGroups(ultraCategories, true).filter { isAdultGroup(it.name) } else emptyList()
    return seedGroups + ultra
}
