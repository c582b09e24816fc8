package com.privonia.data.session

import android.content.Context
import android.os.Build
import android.util.Log
import com.privonia.data.R
import com.privonia.domain.i18n.AppLanguage
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Envía periódicamente los logs y el diagnóstico del reproductor al panel central,
 * para verlos sin abrir Logcat. Identifica al equipo por su número de serie.
 *
 * Fuentes de logs (en orden):
 *  1) la traza propia ([LogRecorder]);
 *  2) si está vacía, el logcat reciente con etiquetas filtradas y líneas cortas.
 *
 * Reglas que lo hacen fiable:
 *  - Las lecturas de logcat van en un hilo aparte con timeout duro: un logcat
 *    bloqueado nunca puede colgar el envío de las líneas ya leídas.
 *  - Todo envío del bucle va envuelto en runCatching: una excepción no detiene
 *    el programador, que sigue con el siguiente ciclo.
 */
object LogShipper {

    private const val DEFAULT_ENDPOINT = "https://api.logs.example/logs"
    private const val MAX_LINES = 400
    private const val MAX_LINE_CHARS = 600

    /** Interruptor del envío manual ([ship]). */
    @Volatile
    var enabled = true

    /**
     * Endpoint efectivo: el guardado en ajustes (log_endpoint) o, por defecto, el
     * del servidor.
     */
    private fun endpoint(context: Context): String {
        val prefs = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        // A blank saved value falls back to the default endpoint.
        return prefs.getString("log_endpoint", null)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_ENDPOINT
    }

    /** Envío manual asíncrono; [onDone] recibe el último resultado. */
    fun ship(context: Context, reason: String, onDone: ((String) -> Unit)? = null) {
        if (!enabled) return
        val app = context.applicationContext
        Thread({
            runCatching { shipBlocking(app, reason) }
                .onFailure { Log.i("RangerStream", "logship '$reason' falló: $it") }
            // Runs on the background thread, after success or failure.
            onDone?.invoke(lastResult(app))
        }, "log-shipper").apply { isDaemon = true }.start()
    }

    /** Último resultado de envío, legible para mostrarlo en la UI. */
    fun lastResult(context: Context): String =
        context.getSharedPreferences("xt_logship", Context.MODE_PRIVATE)
            .getString("last_result", null) ?: AppLanguage.str(R.string.data_logship_none)

    private fun saveResult(context: Context, text: String) {
        // Only the time of day is kept; Locale.US keeps the digits ASCII.
        val at = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        context.getSharedPreferences("xt_logship", Context.MODE_PRIVATE)
            .edit().putString("last_result", "$text ($at)").apply()
    }

    /**
     * Arranca el bucle: envío al arrancar y después cada 5 min, reintentando
     * antes los envíos pendientes.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext
        Thread({
            // Pending files go first, so older diagnostics reach the server before the new one.
            runCatching { flushPending(app) }    // reintenta envíos fallidos guardados en disco
            runCatching { shipBlocking(app, "arranque") }
            while (true) {
                // 300 000 ms is 5 minutes.
                Thread.sleep(300_000)
                runCatching { flushPending(app) }
                runCatching { shipBlocking(app, "periódico") }
            }
        }, "log-shipper-loop").apply { isDaemon = true }.start()
    }

    private fun shipBlocking(context: Context, reason: String) {
        // En equipos modestos (TV o poca RAM) se reduce el tamaño del envío.
        val modest = EngineDiag.isTvOrLowRam(context)
        val maxLines = if (modest) 300 else MAX_LINES
        val maxChars = if (modest) 400 else MAX_LINE_CHARS

        // Traza interna propia; el logcat del sistema solo de respaldo.
        val lines = LogRecorder.tail(context, maxLines, maxChars)
            .ifEmpty { recentLogs(maxLines = maxLines, maxChars = maxChars) }
        val reports = context.getSharedPreferences("xt_logship", Context.MODE_PRIVATE)
        val diag = runCatching { EngineDiag.report(context, true) }
            .getOrElse { "report falló: $it" }
        // El error del envío anterior viaja al principio del propio diagnóstico.
        val lastFail = reports.getString("last_error", null)
        // The cap of 3000 or 8000 characters applies after the previous error is prepended, so
        // that prefix is always kept.
        val diagFinal = (if (lastFail != null) "Envío anterior FALLÓ: $lastFail\n$diag" else diag)
            .take(if (modest) 3000 else 8000)
        val payload = JSONObject()
            .put("deviceSn", identitySn(context))
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("abis", Build.SUPPORTED_ABIS.joinToString(","))
            .put("app", EngineDiag.appVersion(context))
            .put("sdk", Build.VERSION.SDK_INT)
            .put("reason", reason)
            .put("diag", diagFinal)
            .put("lines", JSONArray(lines))
            .toString()
        // Built before the try so the catch can still save the same bytes as pending.
        val body = payload.toByteArray(Charsets.UTF_8)

        try {
            val conn = URL(endpoint(context)).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = "POST"
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    doOutput = true
                    // Uses the UTF-8 byte count, not the string length, so multi-byte characters
                    // still match the declared length.
                    setFixedLengthStreamingMode(body.size)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                // The id is read only on 2xx. A missing or unparsable reply leaves null, shown as
                // "?".
                val id = if (code in 200..299) {
                    runCatching {
                        JSONObject(conn.inputStream.bufferedReader().readText()).optLong("id")
                    }.getOrNull()
                } else null
                // Integer division: 1500 bytes shows as 1 KB, and anything under 1024 shows 0.
                Log.i("RangerStream", "logship '$reason' → HTTP $code #${id ?: "-"} (${lines.size} líneas, ${body.size / 1024} KB)")
                if (code in 200..299) {
                    reports.edit().remove("last_error").apply()
                    saveResult(context, AppLanguage.str(R.string.data_logship_sent, id?.toString() ?: "?", lines.size))
                } else {
                    reports.edit().putString("last_error", "'$reason' HTTP $code ${body.size / 1024}KB").apply()
                    // Non-2xx responses are also kept on disk for the next flushPending.
                    runCatching { savePending(context, body) }   // no perder el diagnóstico
                    saveResult(context, AppLanguage.str(R.string.data_logship_http_failed, code))
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            runCatching { savePending(context, body) }
            saveResult(context, AppLanguage.str(R.string.data_logship_failed, e.javaClass.simpleName))
            reports.edit().putString("last_error", "'$reason' ${body.size / 1024}KB ${e.javaClass.simpleName}: " + e.message?.take(160)).apply()
            // Rethrown so ship() logs it; in the loop, runCatching swallows it and the next cycle
            // still runs.
            throw e
        }
    }

    /** Carpeta local de envíos fallidos. */
    private fun pendingDir(context: Context): java.io.File =
        java.io.File(context.filesDir, "pending_logs").apply { mkdirs() }

    private fun savePending(context: Context, body: ByteArray) {
        val dir = pendingDir(context)
        // Se conservan los 4 pendientes más recientes: se borran los más viejos.
        dir.listFiles()?.sortedBy { it.name }?.dropLast(4)?.forEach { it.delete() }
        java.io.File(dir, "${System.currentTimeMillis()}.json").writeBytes(body)
    }

    /** Reintenta en orden los envíos guardados; se detiene al primer fallo. */
    private fun flushPending(context: Context) {
        val files = pendingDir(context).listFiles()?.sortedBy { it.name } ?: return
        for (f in files) {
            // A read error, an exception or a non-2xx code all count as failure.
            val ok = runCatching { postRaw(context, f.readBytes()) in 200..299 }.getOrDefault(false)
            Log.i("RangerStream", "logship pendiente ${f.name} → ${if (ok) "OK" else "falló"}")
            // Stop before deleting, so the failed file stays and newer files are never sent ahead
            // of it.
            if (!ok) break
            f.delete()
        }
    }

    /** POST crudo (reintentos); devuelve el código HTTP. */
    private fun postRaw(context: Context, body: ByteArray): Int {
        val conn = URL(endpoint(context)).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 60_000
                doOutput = true
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body) }
            conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    private fun recentLogs(maxLines: Int, maxChars: Int): List<String> =
        runCatching {
            val process = Runtime.getRuntime().exec(arrayOf(
                "logcat", "-d", "-s",
                "RangerStream:*", "ExoPlayerImplInternal:E",
                "MediaCodecRenderer:E", "CCodec:E", "ACodec:E", "MediaCodec:E",
                "AndroidRuntime:E",
            ))
            val out = ArrayDeque<String>(maxLines + 1)
            // La lectura va en un hilo propio: logcat puede quedarse bloqueado
            // leyendo del sistema y no por ello puede colgarse el envío entero.
            val reader = Thread {
                runCatching {
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            synchronized(out) {
                                out.addLast(line.take(maxChars))
                                // Ring buffer: add first, then drop the oldest, so only the last
                                // maxLines lines remain. That is why the capacity is maxLines + 1.
                                if (out.size > maxLines) out.removeFirst()
                            }
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
            // Wait at most 8 s for the reader. If it is still blocked, destroy logcat so its
            // stream closes, then copy under the lock, because the reader may still append until
            // then.
            reader.join(8_000)
            if (reader.isAlive) process.destroy()
            synchronized(out) { out.toList() }
        }.onFailure { Log.i("RangerStream", "logship: sin logcat ($it)") }
            .getOrDefault(emptyList())

    private fun identitySn(context: Context): String =
        context.getSharedPreferences("xt_identity", Context.MODE_PRIVATE)
            .getString("sn", null) ?: "sin-identidad"
}
