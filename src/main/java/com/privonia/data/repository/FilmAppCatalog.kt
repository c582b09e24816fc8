package com.privonia.data.repository

import android.content.Context
import com.privonia.data.R
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Catálogo VOD Famiflix: interpreta el seed `filmapp_seed.json` al formato [VodSection] que usa
 * el resto de la app.
 *
 * El JSON se lee y decodifica de forma diferida y el resultado se cachea en memoria; mientras el
 * catálogo cargado esté vacío se vuelve a intentar en la siguiente llamada. No es un singleton de
 * Hilt, así que [FilmAppStreamRepository] lo instancia directamente.
 */
class FilmAppCatalog(private val context: Context) {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    @Volatile private var loaded: List<VodSection> = emptyList()

    fun sections(): List<VodSection> {
        if (loaded.isEmpty()) {
            synchronized(this) {
                // Double-checked under the lock so only one thread parses; an empty result is
                // never cached, so the next call parses again.
                if (loaded.isEmpty()) loaded = parse()
            }
        }
        return loaded
    }

    /** Fuerza una relectura in-process del catálogo. */
    fun reload() {
        synchronized(this) { loaded = emptyList() }
        sections()
    }

    /** Catálogo efectivo: el descargado en `filesDir` si existe y no es más antiguo que la última
     *  instalación/actualización de la app; si no, cae al seed empaquetado en `res/raw`. */
    private fun parse(): List<VodSection> {
        val dl = File(context.filesDir, "filmapp_seed.json")
        // If package info cannot be read the cutoff is 0, so any downloaded file counts as
        // current.
        val buildTime = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        if (dl.exists() && dl.lastModified() >= buildTime) {
            // The return leaves parse() with the downloaded catalog; a read or decode failure
            // falls through to the packaged seed.
            runCatching { return decode(dl.readText()) }
        }
        return runCatching {
            context.resources.openRawResource(R.raw.filmapp_seed)
                .bufferedReader().use { decode(it.readText()) }
        }.getOrDefault(emptyList())
    }

    private fun decode(text: String): List<VodSection> =
        json.decodeFromString(ListSerializer(VodSection.serializer()), text)

    /** Todos los items de todas las secciones. */
    fun allItems(): List<VodItem> = sections().flatMap { it.items }

    /**
     * Returns an empty string when no item has that contentId.
     */
    fun streamOf(contentId: String): String =
        allItems().firstOrNull { it.contentId == contentId }?.streamUrl.orEmpty()

    companion object {
        const val PLAY_PREFIX = "filmapp~"
        fun isFilmAppPlayCode(id: String?): Boolean = id != null && id.startsWith(PLAY_PREFIX)
    }
}
