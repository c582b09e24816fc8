/*
 * Loads bundled JSON resources into an in-memory catalog of live categories and a genre lookup,
 * reading them on the IO dispatcher. load() reads the seed once and publishes it through the state
 * flow that observe() returns, so collectors see an empty list until load has run. channelById
 * calls load before it searches. Read or parse failures produce empty results rather than
 * exceptions.
 */
package com.privonia.data.repository

import android.content.Context
import com.privonia.data.seed.LiveCategory
import com.privonia.domain.model.Channel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/** Lee el seed `mundo_seed` y produce el catálogo Mundo. */
@Singleton
class MundoCatalog @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Unknown keys are ignored and invalid values are coerced to defaults, so seed entries with
     * extra or mismatched fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private val categories = MutableStateFlow<List<LiveCategory>>(emptyList())
    /**
     * Set after any load attempt, even a failed one, so a missing or malformed seed is not read
     * again.
     */
    private var loaded = false

    /** Mapa gid → género, cargado del raw `mundo_genres`. */
    private var genresMap: Map<String, String>? = null

    fun observe(): Flow<List<LiveCategory>> = categories

    suspend fun genres(): Map<String, String> {
        genresMap?.let { return it }
        return kotlinx.coroutines.withContext(Dispatchers.IO) {
            // A resource that fails to open or decode caches an empty map, so later calls return
            // it without rereading the file.
            genresMap ?: run {
                val txt = runCatching {
                    context.resources.openRawResource(com.privonia.data.R.raw.mundo_genres)
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                }.getOrNull()
                val m = txt?.let { runCatching { json.decodeFromString<Map<String, String>>(it) }.getOrNull() } ?: emptyMap()
                genresMap = m; m
            }
        }
    }

    suspend fun load() = kotlinx.coroutines.withContext(Dispatchers.IO) {
        if (loaded) return@withContext
        val text = runCatching {
            context.resources.openRawResource(com.privonia.data.R.raw.mundo_seed)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
        categories.value = text?.let {
            runCatching { json.decodeFromString<List<LiveCategory>>(it) }.getOrNull()
        } ?: emptyList()
        loaded = true
    }

    /** Busca un canal Mundo del seed por id (exacto o sin el sufijo tras el último `#`). */
    suspend fun channelById(id: String): Channel? {
        load()
        val all = categories.value.asSequence()
            .flatMap { it.items.asSequence() }
            .filter { it.mediaCode.isNotBlank() }
            .map { it.toDomain() }
            .toList()
        // An exact id match wins. Otherwise a request for "x" matches a channel whose id is "x#2".
        return all.firstOrNull { it.id == id } ?: all.firstOrNull { it.id.substringBeforeLast("#") == id }
    }
}
