/*
 * Resolves live favorite keys to channels across all groups, keeping the order of the favorites.
 */
package com.privonia.app.ui.home

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.domain.model.Channel

internal suspend fun liveFavorites(favoriteIds: List<String>, groups: List<ChannelGroup>): List<Channel> {
    val allChannels = groups.flatMap { it.channels }
    // Favorite keys for channels carry the "live:" prefix.
    val liveWanted = favoriteIds.filter { it.startsWith("live:") }
    // Keys with no matching channel are dropped, and if an id repeats across groups, the first
    // matching channel wins.
    return liveWanted.mapNotNull { key -> allChannels.firstOrNull { "live:${it.id}" == key } }
}
