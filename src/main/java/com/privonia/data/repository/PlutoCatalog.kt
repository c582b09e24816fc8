package com.privonia.data.repository

import android.content.Context
import com.privonia.data.R
import com.privonia.data.seed.LiveCategory
import com.privonia.domain.model.Channel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Loads the bundled `pluto_seed` raw resource once, off the main thread,
 * and exposes it as a flow plus a lookup by channel id.
 */
@Singleton
class PlutoCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Lenient parsing lets extra keys in the seed be skipped, and invalid values fall back to
     * field defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private val categories = MutableStateFlow<List<LiveCategory>>(emptyList())
    private var loaded = false

    /** Categories as bundled. */
    fun observe(): Flow<List<LiveCategory>> = categories

    suspend fun load() {
        withContext(Dispatchers.IO) {
            if (loaded) return@withContext
            val text = runCatching {
                context.resources.openRawResource(R.raw.pluto_seed)
                    .bufferedReader().use { it.readText() }
            }.getOrNull()
            // An unreadable or malformed seed leaves the catalog empty.
            val parsed = text?.let {
                runCatching {
                    json.decodeFromString(ListSerializer(LiveCategory.serializer()), it)
                }.getOrNull()
            }
            categories.value = parsed ?: emptyList()
            // A failed read or parse still sets this, so later calls keep the empty list and never
            // retry.
            loaded = true
        }
    }

    /**
     * Finds a channel with a mediaCode by its id, falling back to a channel
     * whose id without the last `#` suffix matches.
     */
    suspend fun channelById(id: String): Channel? {
        load()
        // Channels with a blank mediaCode are never returned.
        val all = categories.value.flatMap { it.items }
            .filter { it.mediaCode.isNotBlank() }
            .map { it.toDomain() }
        return all.firstOrNull { it.id == id }
            ?: all.firstOrNull { it.id.substringBeforeLast("#") == id }
    }
}
