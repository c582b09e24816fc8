/*
 * Keeps the favorite ids in memory as a StateFlow that is seeded once from the stored JSON when
 * the store is built. Each toggle updates the flow first and then writes the whole list back with
 * a non-blocking apply.
 */
package com.privonia.app.ui.common

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

// Persists the user's favorite content ids in SharedPreferences as a JSON array.
@Singleton
class FavoriteStore @Inject constructor(@ApplicationContext private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("epictv_favorites", Context.MODE_PRIVATE)
    /**
     * This initializer calls load(), which reads prefs, so it must stay below the prefs
     * declaration.
     */
    private val state = MutableStateFlow(load())

    val favorites: StateFlow<List<String>> = state

    fun isFavorite(contentId: String): Boolean = state.value.contains(contentId)

    fun toggle(contentId: String) {
        val current = state.value.toMutableList()
        // A false result from remove means the id was absent, so the same call adds a missing id
        // and removes a present one, e.g. toggling a on [a, b] gives [b].
        if (!current.remove(contentId)) current.add(contentId)
        state.value = current
        prefs.edit().putString(KEY, JSONArray(current).toString()).apply()
    }

    private fun load(): List<String> {
        // A missing key and JSON that fails to parse both give an empty list, and the next toggle
        // then overwrites the stored value.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val KEY = "favorite_ids"
    }
}
