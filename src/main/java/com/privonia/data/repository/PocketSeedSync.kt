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
 * Sincronización OTA del catálogo (pocket_seed.json).
 *
 * Se descarga como mucho una vez por TTL, con un intervalo mínimo entre
 * intentos, y sólo se instala (rename del .tmp) si el contenido decodifica.
 */
object PocketSeedSync {

    private const val DEFAULT_URL = "https://pocket-seed.example/catalogo/pocket_seed.json"
    private const val TTL_MS = 24L * 60L * 60L * 1000L
    // Intervalo mínimo entre intentos de descarga.
    private const val RETRY_MS = 25L * 60L * 1000L
    private val started = AtomicBoolean(false)

    // Mismo esquema de tolerancia que las secciones embebidas.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** Arranca una única vez (cada onCreate podría llamarlo). Idempotente. */
    fun start(context: Context, scope: CoroutineScope, onSeed: () -> Unit) {
        // The flag is never reset, so the loop runs once per process, and later calls with another
        // scope or callback are ignored.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // Chequeo recurrente cada 30 min; una falla no corta el loop.
            while (true) {
                runCatching { ensure(context, onSeed) }
                // The loop waits 30 minutes, which is longer than RETRY_MS (25 minutes), so every
                // pass after a failed attempt clears the retry gate.
                delay(30 * 60 * 1000L)
            }
        }
    }

    suspend fun ensure(context: Context, onSeed: () -> Unit): Unit = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("xt_pocket", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val file = File(context.filesDir, "pocket_seed.json")
        // Fresco: hay seed instalado y está dentro del TTL.
        if (file.exists() && now - prefs.getLong("ts", 0L) < TTL_MS) return@withContext
        // Espacia los intentos de descarga, hayan fallado o no.
        if (now - prefs.getLong("lastAttempt", 0L) < RETRY_MS) return@withContext
        // The attempt is recorded before any network work, so a timeout or exception still counts
        // toward the spacing.
        prefs.edit().putLong("lastAttempt", now).apply()

        val settings = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        // A stored endpoint takes precedence over DEFAULT_URL. A null value falls back to it.
        val url = settings.getString("pocket_endpoint", DEFAULT_URL) ?: DEFAULT_URL

        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            prefs.getString("etag", null)?.let { conn.setRequestProperty("If-None-Match", it) }
            val code = conn.responseCode
            if (code != 200) {
                // 304: el publish es idéntico a lo instalado; se acepta por otro TTL.
                if (code == 304 && file.exists()) {
                    prefs.edit().putLong("ts", now).apply()
                }
                return@withContext
            }

            // Descarga a .tmp sin tocar el seed instalado: sólo si decodifica se
            // promueve con un rename.
            val tmp = File(context.filesDir, "pocket_seed.json.tmp")
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            val parsed = runCatching { decode(tmp.readText()) }
            // If decoding or the rename fails, the installed seed stays untouched and ts and etag
            // are not advanced.
            if (parsed.isSuccess && tmp.renameTo(file)) {
                prefs.edit()
                    .putLong("ts", now)
                    .putString("etag", conn.getHeaderField("ETag"))
                    .apply()
                // The callback runs on the IO dispatcher, not the caller's thread.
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
