package com.privonia.data.repository

import android.content.Context
import android.util.Log
import com.privonia.domain.model.EpgProgram
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Guía de programación (EPG).
 *
 * El cliente guarda el índice descargado en disco y lo refresca si tiene
 * más de 3 horas.
 *
 * Formato del JSON:
 *   { "keys": {"espn.us": 0}, "channels": [[[startSec, endSec, title], …]] }
 */
@Singleton
class EpgRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private companion object {
        const val ENDPOINT = "https://api.streaming.example/epg"
        /**
         * 3 × 60 × 60 × 1000 = 10,800,000 ms.
         */
        const val MAX_AGE_MS = 3 * 60 * 60 * 1000L
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
    private val file = File(context.filesDir, "epg.json")
    private val mutex = Mutex()

    // clave canónica (minúsculas) → índice de canal en `channels`
    private var keys: Map<String, Int> = emptyMap()
    private var channels: List<List<EpgProgram>> = emptyList()
    // Guía propia por nombre de canal (Pluto), fusionada con la descargada:
    // clave = nombre normalizado. Vacía hasta que se llama a setPlutoGuide.
    private var pluto: Map<String, List<EpgProgram>> = emptyMap()

    // Se incrementa en cada actualización de la guía para que los
    // suscriptores sepan cuándo reconstruir lo que dependa de ella.
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version

    fun hasGuide(channelName: String): Boolean =
        channelName.key() in keys || channelName.key() in pluto

    /** Programas de un canal que aún no han terminado (vacío si no hay guía). */
    fun programsFor(channelName: String, nowMs: Long = System.currentTimeMillis()): List<EpgProgram> {
        val k = channelName.key()
        // An index outside channels yields an empty list instead of throwing.
        val xmltv = keys[k]?.let { channels.getOrNull(it) } ?: emptyList()
        val own = pluto[k].orEmpty()
        val merged = (xmltv + own)
        // A program ending exactly at nowMs counts as finished.
        return merged.filter { it.endMs > nowMs }.sortedBy { it.startMs }
    }

    /** Incorpora la guía propia (Pluto) con las MISMAS claves de nombre que
     *  usa programsFor (normalización key()). */
    fun setPlutoGuide(entries: Map<String, List<EpgProgram>>) {
        // Names that normalize to the same key collapse, and the last entry wins.
        pluto = entries.mapKeys { it.key.key() }
        _version.value = _version.value + 1
        Log.i("RangerStream", "PlutoEPG: mezclada guía de ${pluto.size} canales")
    }

    /** Descarga el índice si falta o tiene más de [MAX_AGE_MS]. */
    suspend fun refresh(): Unit = withContext(Dispatchers.IO) {
        // Refreshes are serialized. After a successful download, a waiting caller finds a fresh
        // file and returns without downloading again.
        mutex.withLock {
            // 1) Cargar la copia en disco para tener guía desde el arranque.
            if (keys.isEmpty() && file.exists()) runCatching { load(file.readText()) }
            // 2) ¿Hace falta descargar?
            if (file.exists() && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS) return@withContext
            // 3) Descargar (si falla, nos quedamos con la copia en disco).
            runCatching {
                val req = Request.Builder().url(endpoint()).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body?.string().orEmpty()
                    load(body)
                    // The body is written only after load succeeded, so one that fails to parse
                    // never overwrites the disk copy. Its modification time is what step 2
                    // compares against MAX_AGE_MS.
                    file.writeText(body)
                }
            }.onFailure { Log.i("RangerStream", "EPG: no se pudo actualizar ($it)") }
        }
    }

    /** Endpoint guardado en ajustes (epg_endpoint) o, por defecto, [ENDPOINT]. */
    private fun endpoint(): String = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        .getString("epg_endpoint", null)?.takeIf { it.isNotBlank() } ?: ENDPOINT

    private fun load(json: String) {
        val o = JSONObject(json)
        val ko = o.getJSONObject("keys")
        val newKeys = HashMap<String, Int>(ko.length())
        for (k in ko.keys()) newKeys[k] = ko.getInt(k)

        val ca = o.getJSONArray("channels")
        val newChannels = ArrayList<List<EpgProgram>>(ca.length())
        for (i in 0 until ca.length()) {
            val arr = ca.getJSONArray(i)
            val list = ArrayList<EpgProgram>(arr.length())
            for (j in 0 until arr.length()) {
                val p = arr.getJSONArray(j)
                // Each entry is [startSec, endSec, title] in seconds, but EpgProgram takes the
                // title first and times in milliseconds, so 3600 becomes 3,600,000.
                list.add(EpgProgram(p.getString(2), p.getLong(0) * 1000L, p.getLong(1) * 1000L))
            }
            newChannels.add(list)
        }
        // Both fields are replaced only after the whole document has parsed. Any JSON error throws
        // earlier and leaves the previous guide in place.
        keys = newKeys
        channels = newChannels
        _version.value = _version.value + 1
        Log.i("RangerStream", "EPG: guía de ${newKeys.size} canales")
    }

    /**
     * Trims and lowercases, so " ESPN.US " and "espn.us" match.
     */
    private fun String.key() = trim().lowercase()
}
