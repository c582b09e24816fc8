package com.privonia.data.repository

import android.content.Context
import com.privonia.data.seed.VodSection
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Descarga el catálogo LaMovie **partido por sección** y lo cachea en
 * `filesDir/lamovie_seed.json`.
 *
 *  - El endpoint sale de Ajustes (`lamovie_endpoint`); si no está → URL por defecto.
 *
 * `GET` con `If-None-Match` + `ETag` de la última copia ya hecha; si el servidor
 * responde `304` **no se vuelve a transferir** el JSON. Solo cuando hay datos
 * nuevos baja el fichero y notifica `onSeed`.
 */
object LaMovieSeedSync {

    // URL sugerida; Ajustes puede sobreescribirla.
    private const val DEFAULT_URL =
        "https://seed.example/catalogo/lamovie_seed.json"
    private const val TTL_MS = 24 * 60 * 60_000L        // re-descarga como mucho 1/día
    private const val RETRY_MS = 25 * 60_000L           // espera mínima entre intentos

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    private val started = AtomicBoolean(false)

    /** Arranca el sync una sola vez en `scope` y lo repite cada 30 min. */
    fun start(context: Context, scope: CoroutineScope, onSeed: () -> Unit) {
        // Only the first call launches the loop; later calls, and their onSeed, are ignored.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            while (true) {
                // An exception from one pass doesn't stop the 30-minute loop.
                runCatching { ensure(context, onSeed) }
                delay(30 * 60_000L)
            }
        }
    }

    /**
     * Descarga el JSON por sección. Recuerda el `ETag` de la última copia y
     * lo manda en `If-None-Match`: si no hay cambios, el servidor responde
     * `304` y **no se baja nada**. Con JSON nuevo, verifica que parsee y, si es así,
     * reemplaza `lamovie_seed.json` y notifica `onSeed`; si falla,
     * se descarta la temporal y se conserva la versión buena.
     */
    suspend fun ensure(context: Context, onSeed: () -> Unit): Unit = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("xt_lamovie", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val file = File(context.filesDir, "lamovie_seed.json")
        // The TTL only skips the download while the file exists; a missing file is fetched again
        // even within 24 h.
        if (file.exists() && now - prefs.getLong("ts", 0L) < TTL_MS) return@withContext
        // The attempt is stamped before the request, so a timeout, a non-200 reply or a failed
        // parse still waits RETRY_MS (25 min) before trying again.
        if (now - prefs.getLong("lastAttempt", 0L) < RETRY_MS) return@withContext
        prefs.edit().putLong("lastAttempt", now).apply()

        val endpoint = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
            .getString("lamovie_endpoint", DEFAULT_URL) ?: DEFAULT_URL
        val conn = (URL(endpoint).openConnection() as HttpURLConnection)
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            // Sin descargar nada si la copia local ya es la vigente (mismo ETag).
            prefs.getString("etag", null)?.let { conn.setRequestProperty("If-None-Match", it) }
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Sin cambios en el servidor: la copia local sigue vigente, no se baja nada.
                if (file.exists()) prefs.edit().putLong("ts", now).apply()
                return@withContext
            }
            if (code != HttpURLConnection.HTTP_OK) return@withContext

            // Descarga el JSON nuevo a temporal y verificá que parsee entero.
            val tmp = File(context.filesDir, "lamovie_seed.json.tmp")
            conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
            val parsed = runCatching { decode(tmp.readText()) }.isSuccess
            // If the parse or the rename fails, the previous lamovie_seed.json stays untouched.
            if (parsed && tmp.renameTo(file)) {
                // The ETag is stored only after the parsed file has replaced the old one, so a
                // rejected download never leaves an ETag behind for the next If-None-Match.
                prefs.edit().putLong("ts", now).putString("etag", conn.getHeaderField("ETag")).apply()
                onSeed()
            } else {
                tmp.delete()
            }
        } finally {
            conn.disconnect()
        }
    }

    internal fun decode(raw: String): List<VodSection> =
        json.decodeFromString(ListSerializer(VodSection.serializer()), raw)
}
