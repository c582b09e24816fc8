package com.privonia.app.ui.common

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ResumeStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("xt_positions", Context.MODE_PRIVATE)

    // One-time reset: clear all saved positions once so only new ones go forward.
    init {
        val migrations = context.getSharedPreferences("xt_migrations", Context.MODE_PRIVATE)
        // The flag is written after the clear, so the wipe runs only once for this app's stored
        // data.
        if (!migrations.getBoolean("positions_reset_v119", false)) {
            prefs.edit().clear().apply()
            migrations.edit().putBoolean("positions_reset_v119", true).apply()
        }
    }
    private val watched = context.getSharedPreferences("xt_watched_fraction", Context.MODE_PRIVATE)
    // Última temporada abierta por serie.
    private val seasons = context.getSharedPreferences("xt_last_season", Context.MODE_PRIVATE)
    /**
     * Returns 0 when nothing is saved or the item was finished.
     */
    fun positionOf(key: String): Long = prefs.getLong(key, 0L)

    /** @param durationMs duración conocida (>0), o 0 si no se supo → no se toca el % visto. */
    fun save(key: String, posMs: Long, durationMs: Long) {
        // An empty key is never stored.
        if (key.isEmpty()) return
        // Anything within the last 45 s counts as finished. The saved position is removed and the
        // fraction is stored as 1. For example, a 3,600,000 ms duration at 3,560,000 ms is
        // finished.
        val finished = durationMs > 0 && posMs >= durationMs - 45_000L
        if (finished) prefs.edit().remove(key).apply()
        else prefs.edit().putLong(key, posMs).apply()
        if (durationMs > 0) watched.edit().putFloat(key, if (finished) 1f else (posMs.toFloat() / durationMs).coerceIn(0f, 1f)).apply()
    }

    /** Fracción vista (0f..1f) o null si nunca se vio. */
    fun watchedFractionOf(key: String): Float? = if (watched.contains(key)) watched.getFloat(key, 0f) else null

    /** Última temporada abierta de una serie (0 = desconocida). */
    fun lastSeasonOf(seriesId: String): Int = seasons.getInt(seriesId, 0)
    fun saveLastSeason(seriesId: String, season: Int) {
        if (seriesId.isNotEmpty() && season > 0) seasons.edit().putInt(seriesId, season).apply()
    }
    fun clear(key: String) { prefs.edit().remove(key).apply(); watched.edit().remove(key).apply() }
}
