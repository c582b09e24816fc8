package com.privonia.app.ui.common

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

/** How long before an episode's end the "next episode" controls appear. */
const val NEXT_EPISODE_WINDOW_MS = 120_000L

/** Within this far of the end, an eligible episode auto-advances. */
const val NEXT_EPISODE_AUTOPLAY_MS = 1_500L

/**
 * The episode's real name when it's a distinct title — null when the name is
 * blank OR ends in a bare echo of the episode number (e.g. "Episode 3") that
 * adds nothing to an already-shown episode number.
 */
fun EpisodeItem.realName(): String? {
    val t = name.trim()
    // Separator, optional leading zeros, then the number at the very end: for number 3, "Episode
    // 03" is bare but "Episode 13" is not.
    val isBareNumber = t.isNotBlank() && t.contains(Regex("[_\\s-]0*$number$"))
    return t.takeIf { it.isNotBlank() && !isBareNumber }
}

/** "Season X, Episode Y" (plus the title when the stream provides a real one). */
fun NextEpisode.label(): String {
    val base = AppLanguage.str(R.string.player_season_episode_fmt, season, number)
    return if (name.isNotBlank() && !name.trim().contains(Regex("[_\\s-]0*$number$"))) "$base\n$name" else base
}

/** Time left in [positionMs..durationMs], e.g. "2:05". */
fun remainingLabel(positionMs: Long, durationMs: Long): String {
    // Rounds up to whole seconds: 125,001 ms left gives 126 s, "2:06"; a position past the end
    // shows "0:00".
    val totalSec = ((durationMs - positionMs).coerceAtLeast(0) + 999) / 1000
    val m = totalSec / 60
    val s = totalSec % 60
    return "%d:%02d".format(m, s)
}

/**
 * True once playback of an item longer than five minutes is within
 * [NEXT_EPISODE_WINDOW_MS] of its end.
 */
fun isNearEnd(positionMs: Long, durationMs: Long): Boolean =
    durationMs > 5 * 60_000 && positionMs >= durationMs - NEXT_EPISODE_WINDOW_MS
