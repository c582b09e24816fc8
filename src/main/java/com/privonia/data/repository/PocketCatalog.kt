package com.privonia.data.repository

import android.content.Context
import com.privonia.data.R
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Cargador del catálogo de películas/series.
 *
 * Lee el seed que la sincronización OTA dejó en disco o, en su defecto, el
 * `res/raw/pocket_seed.json` embebido, con el esquema de [VodSection].
 */
class PocketCatalog(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /**
     * Volatile so that the unlocked read in sections() sees the list published inside the lock.
     */
    @Volatile
    private var loaded: List<VodSection> = emptyList()

    fun sections(): List<VodSection> {
        // Memoriza el parseo; el lock evita decodificar dos veces bajo concurrencia.
        // Un resultado vacío se vuelve a intentar en la próxima llamada.
        if (loaded.isEmpty()) {
            synchronized(this) {
                // parse() also returns an empty list when everything fails, so a failed load is
                // retried on the next call instead of being cached.
                if (loaded.isEmpty()) loaded = parse()
            }
        }
        return loaded
    }

    /** Descarta el caché y vuelve a leer el seed. */
    fun reload() {
        // Clearing under the lock makes the next sections() call parse again; reload() then
        // triggers that parse itself.
        synchronized(this) { loaded = emptyList() }
        sections()
    }

    /**
     * Carga el seed:
     *   1) el seed en disco, sólo si no es anterior al último update del APK y
     *      se decodifica sin error;
     *   2) si no, el `raw/` embebido.
     * Los fallos nunca crashean: en el peor caso se retorna una lista vacía.
     */
    private fun parse(): List<VodSection> {
        val onDisk = File(context.filesDir, "pocket_seed.json")
        // Un seed en disco anterior al APK instalado cede ante el raw embebido.
        val installedAt = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        // If the package lookup fails, installedAt stays 0, so any seed file on disk counts as
        // current.
        val diskCurrent = onDisk.exists() && onDisk.lastModified() >= installedAt
        // A disk seed that fails to decode returns null here and falls through to the embedded raw
        // seed.
        val disk = if (diskCurrent) runCatching { decode(onDisk.readText()) }.getOrNull() else null
        if (disk != null) return disk
        return runCatching {
            context.resources.openRawResource(R.raw.pocket_seed).bufferedReader().use { decode(it.readText()) }
        }.getOrDefault(emptyList())
    }

    private fun decode(raw: String): List<VodSection> =
        json.decodeFromString(ListSerializer(VodSection.serializer()), raw)

    /** Plano de todos los items del catálogo estático (para lookup por contentId). */
    fun allItems(): List<VodItem> = sections().flatMap { it.items }

    /** Item del catálogo con ese contentId, o null si no es un código Pocket o no existe. */
    fun item(contentId: String): VodItem? {
        // Ids without the prefix never match, so they skip the scan over every item.
        if (!isPocketPlayCode(contentId)) return null
        return allItems().firstOrNull { it.contentId == contentId }
    }

    companion object {
        /** Prefijo de los contentIds del catálogo Pocket. */
        const val PLAY_PREFIX = "pocket~"

        fun isPocketPlayCode(contentId: String): Boolean = contentId.startsWith(PLAY_PREFIX)

        /** Clave estable del título de un código "pocket~<keyId>#<temporada>#<n>". */
        fun keyIdOf(contentId: String): String = contentId.removePrefix(PLAY_PREFIX).substringBefore('#')

        /**
         * Desglose temporada#n de un código serie "pocket~<keyId>#<t>#<n>",
         * o null si es un código de película o formato inválido.
         */
        fun episodeOf(contentId: String): Pair<Int, Int>? {
            // For example, "pocket~abc#2#5" gives the pieces abc, 2 and 5, and returns (2, 5). A
            // movie code with no '#' yields one piece and returns null.
            val bits = contentId.removePrefix(PLAY_PREFIX).split('#')
            if (bits.size != 3) return null
            val season = bits[1].toIntOrNull() ?: return null
            val episode = bits[2].toIntOrNull() ?: return null
            return season to episode
        }

        /** Temporada de un código de índice de serie "pocket~<keyId>#<t>", o null. */
        fun seasonOf(contentId: String): Int? {
            // For example, "pocket~abc#3" returns 3. An episode code has three pieces and returns
            // null.
            val bits = contentId.removePrefix(PLAY_PREFIX).split('#')
            if (bits.size != 2) return null
            return bits[1].toIntOrNull()
        }
    }
}
