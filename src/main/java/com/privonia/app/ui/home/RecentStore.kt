package com.privonia.app.ui.home

import android.content.Context
import com.privonia.data.seed.VodItem
import com.privonia.domain.model.Channel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Guarda los últimos canales y títulos VOD reproducidos en SharedPreferences
 * ("epictv_recent"), serializados como JSON.
 *
 * Formato por entrada: [id, nombre, número, imageUrl, kind]. Es JSONArray.
 * Las entradas de solo 4 elementos [id, nombre, número, logo] se leen como LIVE.
 */
@Singleton
class RecentStore @Inject constructor(@ApplicationContext private val context: Context) {

    private val prefs = context.getSharedPreferences("epictv_recent", Context.MODE_PRIVATE)

    /**
     * Filled from storage once at construction, so prefs must be declared above this line.
     */
    private val _items = MutableStateFlow(read())
    val items: StateFlow<List<RecentItem>> = _items

    /** Marca un canal como recién reproducido (al principio, máx [MAX]). */
    fun add(channel: Channel) = push(RecentItem(channel.id, RecentKind.LIVE, channel.name, channel.number, channel.logoUrl))

    /** Marca una película/serie como reproducida (al principio, máx [MAX]). */
    fun addVod(item: VodItem, kind: RecentKind, episode: Int = 0) = push(
        RecentItem(item.contentId, kind, item.name, episode, item.backdropUrl ?: item.posterUrl),
    )

    /** Quita esta entrada del historial. Iguala por id+isLive (no por tipo). */
    fun remove(entry: RecentItem) {
        val trimmed = _items.value.filterNot { it.id == entry.id && it.isLive == entry.isLive }
        save(trimmed)
    }

    private fun push(entry: RecentItem) {
        val trimmed = _items.value.toMutableList().apply {
            // Matches on id and isLive, as remove does, so replaying an entry moves it to the
            // front instead of duplicating it.
            removeAll { it.id == entry.id && it.isLive == entry.isLive }
            add(0, entry)
        }.take(MAX)
        save(trimmed)
    }

    private fun save(trimmed: List<RecentItem>) {
        val arr = org.json.JSONArray()
        trimmed.forEach { e ->
            arr.put(org.json.JSONArray()
                .put(e.id).put(e.name).put(e.number).put(e.imageUrl ?: "").put(e.kind.name))
        }
        // apply() writes in the background, and the flow updates right away.
        prefs.edit().putString(KEY, arr.toString()).apply()
        _items.value = trimmed
    }

    private fun read(): List<RecentItem> {
        val s = prefs.getString(KEY, null) ?: return emptyList()
        // One malformed entry makes the whole history read as empty.
        return runCatching {
            val arr = org.json.JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONArray(i)
                RecentItem(
                    id = o.getString(0),
                    kind = o.optString(4).let { k -> RecentKind.entries.find { it.name == k } } ?: RecentKind.LIVE,
                    name = o.getString(1),
                    number = o.getInt(2),
                    imageUrl = o.getString(3).ifBlank { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    companion object {
        const val MAX = 12
        private const val KEY = "recent_channels"
    }
}
