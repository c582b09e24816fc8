/*
 * Loads a bundled JSON list of live categories once on the IO dispatcher, publishes it through a
 * state flow, and finds channels by id. The flow stays empty until load runs, and channelById
 * calls load itself before searching.
 */
package com.privonia.data.repository

import android.content.Context
import com.privonia.data.R
import com.privonia.data.seed.LiveCategory
import com.privonia.domain.model.Channel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * ULTRA kaynağının canlı kanal kataloğu; paketlenmiş ham seed'den (R.raw.ultra_seed)
 * bir kez yüklenir. Okuma ya da ayrıştırma başarısızsa katalog boş kalır.
 */
@Singleton
class UltraCatalog @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * Lenient settings let seed entries with extra fields, or null values for fields that have
     * defaults, still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    private val categories = MutableStateFlow<List<LiveCategory>>(emptyList())
    /**
     * Set even after a failed read or parse, so a broken seed is not retried.
     */
    private var loaded = false

    fun observe(): Flow<List<LiveCategory>> = categories

    suspend fun load() = withContext(Dispatchers.IO) {
        if (loaded) return@withContext
        val txt = runCatching {
            context.resources.openRawResource(R.raw.ultra_seed).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
        // A read failure or a parse failure both leave an empty list.
        categories.value = txt?.let { runCatching { json.decodeFromString(ListSerializer(LiveCategory.serializer()), it) }.getOrNull() } ?: emptyList()
        loaded = true
    }

    /** Detayda id ile kanal: önce tam id eşleşmesi, yoksa son `#` öncesindeki base id eşleşmesi. */
    suspend fun channelById(id: String): Channel? {
        load()
        // Items with a blank mediaCode are dropped before being mapped to channels.
        val all = categories.value.asSequence()
            .flatMap { it.items.asSequence() }
            .filter { it.mediaCode.isNotBlank() }
            .map { it.toDomain() }
            .toList()
        // For id "abc", an item "abc#2" matches only when no item's id is exactly "abc".
        return all.firstOrNull { it.id == id } ?: all.firstOrNull { it.id.substringBeforeLast("#") == id }
    }
}
