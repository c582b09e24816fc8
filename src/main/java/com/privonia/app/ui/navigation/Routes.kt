/*
 * Holds navigation route patterns with placeholder segments, plus builders that fill those
 * segments into concrete destination paths.
 */
package com.privonia.app.ui.navigation

import android.net.Uri

/** Rutas del NavHost. */
object Routes {
    const val HOME = "home"
    const val LIVE = "live"
    const val LIVE_ADULT = "live_adult"
    const val MUNDO = "mundo"
    const val PLUTO = "pluto"
    const val ULTRA = "ultra"
    const val LEGACY = "legacy/{tab}"
    const val PLAYER = "player/{channelId}"
    const val DETAIL = "detail/{contentId}"
    const val VOD_PLAYER = "vodplayer/{seriesId}/{programId}"

    /** Ruta a una pestaña legacy. */
    fun legacy(tab: String): String = "legacy/$tab"
    /**
     * Uri.encode escapes characters such as slashes, so an id cannot split into extra path
     * segments.
     */
    fun player(channelId: String): String = "player/${Uri.encode(channelId)}"
    fun detail(contentId: String): String = "detail/$contentId"
    /**
     * Without a program id, "_" still fills the second segment, so the path keeps the VOD_PLAYER
     * shape.
     */
    fun vodPlayer(seriesId: String, programId: String = "_"): String =
        "vodplayer/${Uri.encode(seriesId)}/${Uri.encode(programId)}"
}
