/*
 * Sends the local player's current content to a TV in three ways: JSON commands through EpicSender
 * for Epic devices, a CASTV2 session loading a playlist built by TsSegmenter, or UPnP AVTransport
 * SOAP calls with an MPEG-TS URL. Every path except Epic goes through the nested Relay. Relay is a
 * thread-per-connection HTTP server that stores jobs under random ids and serves them on /h, /s,
 * /r and /c. start() parks the local player, calls cast(), installs a RemoteTarget and polls the
 * TV position into tvElapsedMs. end() undoes this and resumes locally at castStartMs plus the
 * elapsed time.
 */
package com.privonia.app.cast

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage.str
import com.privonia.domain.model.NowPlaying
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.PlayerProgress
import com.privonia.domain.port.RemoteTarget
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Envía lo que se reproduce a un televisor (DLNA, Chromecast o EpicTV),
 * sirviendo el flujo a través de un relay HTTP local.
 */
@Singleton
class DlnaCast @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val player: PlayerEngine,
) {
    /** Trabajo HLS registrado en el relay (/h/<id>.ts). */
    internal class HlsJob(
        val url: String,
        val startMs: Long,
        val audioIndex: Int,
        val subUrl: String?,
        val headers: Map<String, String> = emptyMap(),
    ) {
        /** Avance real servido al TV, en ms. */
        @Volatile var writtenMs: Long = startMs
    }

    /** /s/<id>.srt: subtítulo con los tiempos desplazados [startMs]. */
    internal class SubJob(val url: String, val startMs: Long)

    /** Servidor HTTP local que reenvía al TV los flujos registrados. */
    internal class Relay {
        /** Carpeta donde se copia lo enviado al TV; null = sin copia. */
        @Volatile var captureDir: File? = null
        /**
         * The listening socket. A non-null, open socket means the relay is running, and start()
         * then returns its port instead of binding again.
         */
        private var server: ServerSocket? = null

        /**
         * Looked up by the id taken from the request path. ConcurrentHashMap is used because
         * connection threads read these maps while cast() registers entries from a coroutine.
         */
        private val hls = ConcurrentHashMap<String, HlsJob>()
        /**
         * Same id scheme as hls, but matched only on the /s/ route.
         */
        private val subs = ConcurrentHashMap<String, SubJob>()

        /** /r/<id>/…: puerto local del reproductor registrado para reenviar. */
        private val localPorts = ConcurrentHashMap<String, Int>()

        /** /c/<id>/…: playlist y segmentos producidos aquí para Chromecast. */
        private val segmenters = ConcurrentHashMap<String, TsSegmenter>()

        /**
         * A random UUID without dashes gives 32 lowercase hex characters, and take(16) keeps 16 of
         * them. This fits the [0-9a-f]+ patterns in serve and serveCast.
         */
        private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(16)
        /**
         * Each register returns the id to embed in the URL given to the TV. The four maps are
         * separate, so an id resolves only under its own route prefix.
         */
        fun register(job: HlsJob): String = newId().also { hls[it] = job }
        fun register(job: SubJob): String = newId().also { subs[it] = job }
        fun register(seg: TsSegmenter): String = newId().also { segmenters[it] = seg }
        fun registerLocalPort(port: Int): String = newId().also { localPorts[it] = port }

        /**
         * After this, /c/ requests for the forgotten ids fall into serveCast's 404 branch.
         */
        fun stopSegmenters() {
            segmenters.values.forEach { it.stop() }
            segmenters.clear()
        }

        /**
         * Only /c/ responses carry these headers. The /h, /s and /r responses do not.
         */
        private fun cors() =
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: *\r\n" +
            "Access-Control-Expose-Headers: *\r\n"

        /** True si la ruta era /c/ y quedó servida (o no existe). */
        private fun serveCast(method: String, target: String, out: OutputStream): Boolean {
            // The query string is removed before matching. Group 1 is the id, group 2 the file
            // name, and group 3 the segment number, present only for the .ts form. For example,
            // "/c/ab12/17.ts?x=1" gives id ab12 and segment 17. A path that is not /c/ returns
            // false, so serve goes on to its other routes.
            val m = Regex("^/c/([0-9a-f]+)/(index\\.m3u8|(\\d+)\\.ts)$")
                .find(target.substringBefore('?')) ?: return false
            // The lookup happens before the OPTIONS check, but the preflight is answered with 204
            // whether or not the id exists.
            val seg = segmenters[m.groupValues[1]]
            // Respuesta al preflight CORS.
            if (method == "OPTIONS") {
                val h = "HTTP/1.1 204 No Content\r\n" + cors() + "Content-Length: 0\r\nConnection: close\r\n\r\n"
                out.write(h.toByteArray())
                out.flush()
                return true
            }
            // An unknown id leaves both type and body null. playlist() can also return null.
            // Either case ends in the 404 branch below.
            val (type, body) = when {
                seg == null -> null to null
                m.groupValues[2] == "index.m3u8" -> "application/vnd.apple.mpegurl" to seg.playlist()?.toByteArray()
                else -> "video/mp2t" to seg.segment(m.groupValues[3].toLong())
            }
            if (body == null) {
                val h = "HTTP/1.1 404 Not Found\r\n" + cors() + "Content-Length: 0\r\nConnection: close\r\n\r\n"
                out.write(h.toByteArray())
            } else {
                // The whole body is in memory, so Content-Length is exact. Responses are closed
                // with Connection: close.
                val h = "HTTP/1.1 200 OK\r\nContent-Type: $type\r\n" + cors() +
                    "Cache-Control: no-cache\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                out.write(h.toByteArray())
                // HEAD receives the same headers, including the real length, but no body.
                if (method != "HEAD") out.write(body)
            }
            out.flush()
            return true
        }

        /**
         * Synchronized, so concurrent cast() calls cannot bind two sockets. While a socket is
         * open, its port is returned and fixedPort is ignored.
         */
        @Synchronized
        fun start(fixedPort: Int = 0): Int {
            server?.takeIf { !it.isClosed }?.let { return it.localPort }
            val ss = ServerSocket()
            ss.reuseAddress = true
            // Port 0 lets the system choose a free port. InetSocketAddress(port) binds the
            // wildcard address, so the TV can reach the relay over the LAN. reuseAddress is set
            // before bind.
            ss.bind(InetSocketAddress(fixedPort))
            server = ss
            // The accept loop ends when accept throws, which happens when stop() closes the
            // socket. Each connection gets its own daemon thread because /h and /r responses keep
            // streaming for as long as the TV reads.
            thread(isDaemon = true, name = "cast-relay") {
                while (!ss.isClosed) {
                    val c = runCatching { ss.accept() }.getOrNull() ?: break
                    thread(isDaemon = true, name = "cast-relay-conn") { serve(c) }
                }
            }
            Log.i(TAG, "relay en puerto ${ss.localPort}")
            return ss.localPort
        }

        @Synchronized
        fun stop() {
            // Closing the socket ends the accept loop. Connections already being served keep
            // running on their own threads.
            runCatching { server?.close() }
            server = null
        }

        /** Copia a disco lo que se reenvía al TV (sólo con [captureDir]). */
        private fun capture(out: OutputStream): OutputStream {
            // Without captureDir, the given stream is returned unchanged.
            val dir = captureDir ?: return out
            // One file per served response, named after the current millisecond.
            val f = File(dir, "tv-${System.currentTimeMillis()}.ts")
            Log.i(TAG, "capturando TS en $f")
            val file = FileOutputStream(f)
            var written = 0L
            return object : OutputStream() {
                override fun write(b: Int) {
                    out.write(b)
                    // The file stops growing once written reaches CAPTURE_MAX, but the TV keeps
                    // receiving data and written keeps counting.
                    if (written < CAPTURE_MAX) file.write(b)
                    written++
                }
                override fun write(b: ByteArray, off: Int, len: Int) {
                    out.write(b, off, len)
                    // A chunk that starts below the cap is written whole. The file can therefore
                    // end up to one chunk larger than CAPTURE_MAX.
                    if (written < CAPTURE_MAX) file.write(b, off, len)
                    written += len
                }
                override fun flush() { out.flush(); file.flush() }
                override fun close() { runCatching { file.close() }; out.close() }
            }
        }

        /**
         * Reads one request line, skips the headers, and routes by path: /c/ first, then /s/, then
         * /h/, then /r/, and 404 otherwise. client.use closes the socket when the response ends.
         * That close is what marks the end of the body for the streaming responses. Any exception
         * is logged by runCatching, including the TV hanging up mid-stream.
         */
        private fun serve(client: Socket): Result<Unit> = client.use {
            runCatching {
                val reader = BufferedReader(InputStreamReader(client.getInputStream()))
                // A connection that closes before sending a request line is dropped without a
                // response.
                val line = reader.readLine() ?: return@runCatching
                // Se descartan las cabeceras de la petición.
                while (reader.readLine()?.isNotEmpty() == true) {}
                // A request line such as "GET /h/abc.ts HTTP/1.1" splits into method, target and
                // version. A missing target becomes "/", which matches no route and gets a 404.
                val parts = line.split(' ')
                val method = parts[0]
                val target = if (parts.size > 1) parts[1] else "/"
                Log.i(TAG, "relay $method $target")
                val out = client.getOutputStream()

                if (serveCast(method, target, out)) return@runCatching
                // Unlike /c/, the /h and /s patterns match the whole target. A query string after
                // the extension would make them fail to match.
                val job = Regex("^/h/([0-9a-f]+)\\.ts$").find(target)?.let { hls[it.groupValues[1]] }
                val sub = Regex("^/s/([0-9a-f]+)\\.srt$").find(target)?.let { subs[it.groupValues[1]] }
                if (sub != null) {
                    // file: URLs are read from disk; anything else is fetched without the stream's
                    // headers. Cue times are shifted by startMs, the source position at which the
                    // matching TS begins.
                    val raw = if (sub.url.startsWith("file:")) File(URI(sub.url)).readBytes() else fetch(sub.url)
                    // String(raw) uses the platform default charset, which is UTF-8 on Android.
                    // This matches the charset declared in the header.
                    val srtBytes = shiftedSrt(String(raw), sub.startMs).toByteArray()
                    val h = "HTTP/1.1 200 OK\r\nContent-Type: text/srt; charset=utf-8\r\nContent-Length: ${srtBytes.size}\r\nConnection: close\r\n\r\n"
                    out.write(h.toByteArray())
                    if (method != "HEAD") out.write(srtBytes)
                    out.flush()
                    return@runCatching
                }
                // Headers go out first. pumpHls then writes until the playlist ends or the TV
                // disconnects. When audioIndex >= 0, the data passes through TsAudioFilter, which
                // is given that index, before capture. An index of -1 forwards the TS unchanged.
                if (job != null) {
                    writeHeaders(out, job.subUrl)
                    if (method != "HEAD")
                        capture(out).use { sink ->
                            pumpHls(job, if (job.audioIndex >= 0) TsAudioFilter(job.audioIndex, sink) else sink)
                        }
                    return@runCatching
                }

                // Path form is /r/<id>/a<audio><path>. The audio number may be negative ("a-1").
                // path is the rest of the target, query included, and is forwarded unchanged. For
                // example, "/r/ab/a2/live/x.ts?t=1" gives id ab, audio 2 and path
                // "/live/x.ts?t=1".
                val m = Regex("^/r/([0-9a-f]+)/a(-?\\d+)(/.*)$").find(target)
                val port = m?.let { localPorts[it.groupValues[1]] }
                if (m == null || port == null) {
                    // This 404 carries no CORS or Connection header. Closing the socket still ends
                    // it.
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                    return@runCatching
                }
                // The first group, the id, is dropped because the port has already been looked up.
                val (_, audio, path) = m.destructured
                writeHeaders(out)
                // HEAD receives the DLNA headers without any upstream connection being opened.
                if (method == "HEAD") return@runCatching

                val audioIndex = audio.toInt()
                val sink: OutputStream = capture(out)
                val filtered: OutputStream =
                    if (audioIndex >= 0) TsAudioFilter(audioIndex, sink) else sink
                // Forwards to the local player over loopback. An upstream failure throws, which
                // ends the response, and the outer runCatching logs it.
                val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                try {
                    conn.inputStream.use { input ->
                        val buf = ByteArray(65536)
                        // Copies in 64 KiB chunks until upstream end of file. A failed write to
                        // the TV throws out of the loop, and finally still disconnects upstream.
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            filtered.write(buf, 0, n)
                        }
                    }
                } finally {
                    conn.disconnect()
                    runCatching { sink.close() }
                }
            }.onFailure { Log.i(TAG, "relay conexión cerrada: ${it.message}") }
        }

        /** Baja la lista y, si es master, la resuelve a la de la variante de
         *  mayor ancho de banda. */
        private fun mediaPlaylist(url: String, headers: Map<String, String>): Pair<String, String> {
            // A media playlist is returned as-is with its own URL. Only a master playlist,
            // detected by #EXT-X-STREAM-INF, is resolved. The returned URL matters because segment
            // URIs are resolved against it.
            val text = String(fetch(url, headers))
            if (!text.contains("#EXT-X-STREAM-INF")) return url to text
            val lines = text.lines()
            // Picks the STREAM-INF line with the largest BANDWIDTH. Lines without that attribute
            // count as 0, and on a tie the first line wins. For example, 800000 and 2500000 select
            // the second.
            val vi = (lines.indices.filter { lines[it].startsWith("#EXT-X-STREAM-INF") }
                .maxByOrNull { Regex("BANDWIDTH=(\\d+)").find(lines[it])
                    ?.groupValues?.get(1)?.toLong() ?: 0L })
                ?: error("master sin variantes")
            // The variant URI is the first non-blank, non-tag line after the chosen STREAM-INF.
            // first() throws if there is none.
            val v = lines.drop(vi + 1).first { it.isNotBlank() && !it.startsWith("#") }
            // Resolved against the master URL: "v/720.m3u8" under ".../live/master.m3u8" becomes
            // ".../live/v/720.m3u8". Both requests send the same headers.
            val variantUrl = URL(URL(url), v.trim()).toString()
            return variantUrl to String(fetch(variantUrl, headers))
        }

        /** Inicio, en ms, del segmento en el que cae [ms]; sólo en listas cerradas. */
        fun segmentStartMs(url: String, ms: Long, headers: Map<String, String>): Long {
            // A playlist without ENDLIST returns ms unchanged.
            val text = mediaPlaylist(url, headers).second
            if (!text.contains("#EXT-X-ENDLIST")) return ms
            val durs = Regex("#EXTINF:([0-9.]+)")
                .findAll(text).map { (it.groupValues[1].toDouble() * 1000).toLong() }.toList()
            // Sums the durations before the segment that contains ms. For example, with EXTINF 6,
            // 6, 6 and ms = 13000, segmentAt returns 2 and the result is 12000. cast() stores this
            // value in castStartMs.
            return durs.take(segmentAt(text, ms)).sum()
        }

        /**
         * Baja los segmentos del HLS y los vuelca como un TS para el TV. Una
         * lista cerrada se recorre entera y acaba. El en vivo trae una ventana
         * que se mueve: se va leyendo y, al acabarse, se pide otra, empalmando
         * por número de secuencia.
         */
        private fun pumpHls(job: HlsJob, out: OutputStream) {
            // The master playlist is resolved only once here. Later reads through refetchPlaylist
            // reuse the variant URL.
            val (url, listText0) = mediaPlaylist(job.url, job.headers)
            var listText = listText0
            // fMP4 (EXT-X-MAP) and any KEY method other than NONE are rejected up front, because
            // segments are written as raw TS bytes.
            if (listText.contains("#EXT-X-MAP") || Regex("#EXT-X-KEY:METHOD=(?!NONE)").containsMatchIn(listText))
                error("HLS cifrado o fMP4: no se puede pasar a TS")
            // next is the absolute media-sequence number of the next segment to send. It stays -1
            // until the first pass chooses a starting point.
            var next = -1L

            while (true) {
                // Missing tags fall back to sequence 0 and a target duration of 4 s.
                val base = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)")
                    .find(listText)?.groupValues?.get(1)?.toLong() ?: 0L
                val tdur = Regex("#EXT-X-TARGETDURATION:(\\d+)")
                    .find(listText)?.groupValues?.get(1)?.toLong() ?: 4L
                // Segment URIs are all non-blank, non-tag lines. segs[i] is paired with durs[i],
                // assuming one EXTINF per segment.
                val segs = listText.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                // On the first pass, a closed list starts at the segment containing job.startMs. A
                // live list starts three segments before its end, or at its start if it is
                // shorter. For example, a live window with base 100 and 10 segments gives next =
                // 107.
                if (next < 0) next = base + if (listText.contains("#EXT-X-ENDLIST"))
                    segmentAt(listText, job.startMs) else (segs.size - 3).coerceAtLeast(0)
                // If a refreshed window no longer contains next, the stream rejoins three segments
                // from the end. next equal to base + segs.size is allowed: everything listed has
                // been sent and the loop waits for new segments.
                if (next !in base..(base + segs.size)) next = base + (segs.size - 3).coerceAtLeast(0)

                // Duraciones de esta lista, para llevar la cuenta de lo enviado.
                val durs = Regex("#EXTINF:([0-9.]+)")
                    .findAll(listText).map { (it.groupValues[1].toDouble() * 1000).toLong() }.toList()

                // writtenMs still equal to startMs means nothing has been sent yet. For a closed
                // list it is then reset to the start of the first segment to send. For example,
                // with 6 s segments and startMs 13000, it becomes 12000.
                if (job.writtenMs == job.startMs && listText.contains("#EXT-X-ENDLIST"))
                    job.writtenMs = durs.take((next - base).toInt()).sum()
                val ended = listText.contains("#EXT-X-ENDLIST")
                var moved = false
                // Segments numbered below next are skipped. This joins consecutive live windows by
                // sequence number, with no repeats or gaps.
                segs.forEachIndexed { i, uri ->
                    val n = base + i
                    if (n < next) return@forEachIndexed
                    val u = URL(URL(url), uri).toString()
                    // For a closed list, fetchSegment retries for up to 90 s and then throws,
                    // which ends the stream. For a live list, it waits at most
                    // LIVE_SEGMENT_WAIT_MS. Any failure, including a playlist returned as a
                    // segment, skips only that segment.
                    val bytes = if (ended) fetchSegment(u, job.headers)
                        else runCatching { fetchSegment(u, job.headers, LIVE_SEGMENT_WAIT_MS) }
                            .onFailure { Log.i(TAG, "relay: se salta segmento en vivo (${it.message})") }.getOrNull()
                    if (bytes != null) out.write(bytes)
                    // Flushed after each segment, so the TV receives it immediately.
                    out.flush()
                    next = n + 1
                    // next and writtenMs advance even for a skipped live segment. A missing EXTINF
                    // adds 0.
                    job.writtenMs += durs.getOrElse(i) { 0 }
                    moved = true
                }
                // A closed list returns after its last segment. serve then closes the socket,
                // which ends the TV's stream.
                if (ended) return

                // Sin nada nuevo se espera media duración de segmento.
                if (!moved) Thread.sleep((tdur * 500).coerceIn(1_000, 5_000))
                // Playlist reads are retried for 30 s. After that the error propagates out of
                // pumpHls and ends the stream.
                listText = refetchPlaylist(url, job.headers)
            }
        }

        /** Índice del segmento en el que cae [ms] de la grabación. */
        private fun segmentAt(text: String, ms: Long): Int {
            // Adds up EXTINF durations and returns the first index whose end lies past ms. A
            // position at or beyond the total length returns 0, the first segment. For example,
            // segments 10, 10 with ms 25000 give 0.
            var acc = 0.0
            Regex("#EXTINF:([0-9.]+)").findAll(text).forEachIndexed { i, m ->
                acc += m.groupValues[1].toDouble() * 1000
                if (acc > ms) return i
            }
            return 0
        }

        /** Baja un segmento, reintentando hasta [maxMs]. */
        private fun fetchSegment(u: String, headers: Map<String, String>, maxMs: Long = 90_000): ByteArray {
            // The deadline counts from this call. An error or an empty body is retried every 700
            // ms.
            val deadline = System.currentTimeMillis() + maxMs
            while (true) {
                val b = runCatching { fetch(u, headers) }.getOrNull()
                // Una lista en lugar de un segmento no se reintenta.
                val isPlaylist = b != null && b.size >= 7 && String(b, 0, 7) == "#EXTM3U"
                if (isPlaylist) "segmento es una playlist, no video: $u".let { throw IllegalStateException(it) }
                if (b != null && b.isNotEmpty()) return b
                if (System.currentTimeMillis() > deadline) error("segmento no disponible: $u")
                Thread.sleep(700)
            }
        }

        /** Relee la lista, reintentando durante 30 s. */
        private fun refetchPlaylist(url: String, headers: Map<String, String>): String {
            val deadline = System.currentTimeMillis() + 30_000
            while (true) {
                // The return inside runCatching exits the function on success. On failure before
                // the deadline, it logs, sleeps 1 s and tries again. After 30 s it rethrows the
                // last error.
                runCatching { return String(fetch(url, headers)) }
                    .onFailure {
                        if (System.currentTimeMillis() > deadline) throw it
                        Log.i(TAG, "relay: reintento de la lista (${it.message})")
                        Thread.sleep(1000)
                    }
            }
        }

        /**
         * Used for playlists, segments and subtitles. Caller headers are set after the default
         * User-Agent, so they can replace it. The whole body is read into memory. For 4xx and 5xx
         * responses, HttpURLConnection's inputStream throws, and callers treat that as a failure.
         */
        private fun fetch(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
            val conn = URL(url).openConnection() as HttpURLConnection
            return try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }
        }

        /**
         * SRT con todos los cues desplazados [offsetMs]; se descartan los que
         * ya terminaron y los que no traen texto.
         */
        private fun shiftedSrt(srt: String, offsetMs: Long): String {
            // ts requires hours; parse adds "00:" to times in mm:ss form. arrow accepts optional
            // hours and either a comma or a dot before the fraction.
            val ts = Regex("(\\d+):(\\d+):(\\d+)[,.](\\d+)")
            val arrow = Regex("((?:\\d+:)?\\d+:\\d+[,.]\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+[,.]\\d+)")
            fun parse(s: String): Long {
                // Tiempos sin horas ("mm:ss,mmm") se completan con "00:".
                val full = if (s.count { it == ':' } == 1) "00:$s" else s
                val m = ts.find(full)!!.destructured
                val (h, mi, se, ms) = m
                // The fraction is padded or cut to 3 digits, so "5" means 500 ms and "1234" means
                // 123 ms. For example, "00:01:02,5" gives 62500.
                return h.toLong() * 3600000 + mi.toLong() * 60000 + se.toLong() * 1000 + ms.padEnd(3, '0').take(3).toLong()
            }
            fun fmt(v: Long): String {
                // Inverse of parse; hours are not wrapped at 24. For example, 3725004 becomes
                // "01:02:05,004".
                val h = v / 3600000; val mi = v / 60000 % 60; val se = v / 1000 % 60; val ms = v % 1000
                return "%02d:%02d:%02d,%03d".format(h, mi, se, ms)
            }
            val out = StringBuilder()
            var n = 1
            // CRLF is normalised, then the text is split on blank or whitespace-only lines, one
            // cue per block. The original cue numbers are discarded and n renumbers the kept cues
            // from 1.
            for (block in srt.replace("\r\n", "\n").split(Regex("\n\\s*\n"))) {
                val lines = block.lines()
                // The timing line can be anywhere in the block, so a missing or extra number line
                // does not matter. Only the lines after it count as text.
                val at = lines.indexOfFirst { arrow.containsMatchIn(it) }
                if (at < 0) continue
                val m = arrow.find(lines[at])!!.destructured
                // Both ends are shifted by offsetMs. With offset 12000, a cue from 10 s to 15 s
                // becomes 0 to 3000 ms after clamping. A cue ending at 11 s is dropped.
                val start = parse(m.component1()) - offsetMs
                val end = parse(m.component2()) - offsetMs
                if (end <= 0) continue  // terminó antes del inicio
                val text = lines.drop(at + 1).joinToString("\n").trim()
                if (text.isEmpty()) continue
                out.appendLine(n++)
                    .appendLine("${fmt(start.coerceAtLeast(0))} --> ${fmt(end)}")
                    .appendLine(text)
                    .appendLine()
            }
            return out.toString()
        }

        /**
         * There is no Content-Length: the TS has no fixed size and ends when the socket closes.
         * The DLNA headers reuse DLNA_FEATURES, the same value as the DIDL protocolInfo.
         */
        private fun writeHeaders(out: OutputStream, subUrl: String? = null) {
            // El subtítulo también se anuncia en la cabecera "CaptionInfo.sec".
            val cap = subUrl?.let { "CaptionInfo.sec: $it\r\n" } ?: ""
            val h = "HTTP/1.1 200 OK\r\n" +
                cap +
                "Content-Type: video/mp2t\r\n" +
                "transferMode.dlna.org: Streaming\r\n" +
                "contentFeatures.dlna.org: $DLNA_FEATURES\r\n" +
                "Connection: close\r\n\r\n"
            out.write(h.toByteArray()); out.flush()
        }
    }

    /**
     * One relay exists for the life of this singleton. Disk capture is enabled only in debuggable
     * builds, into the app's external "cast" folder. If getExternalFilesDir returns null, capture
     * stays off.
     */
    internal val relay = Relay().also {
        if (debuggable) it.captureDir = context.getExternalFilesDir("cast")
    }
    /**
     * SupervisorJob stops one failed coroutine, such as a SOAP call, from cancelling the others.
     * This scope is never cancelled in the code shown.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * follow and followEpic loop only while this still equals their device. Setting it to null or
     * to another device makes them exit on their next tick.
     */
    internal val _castingTo = MutableStateFlow<CastDevice?>(null)
    /** Televisor al que se está enviando; null = sin enviar. */
    val castingTo: StateFlow<CastDevice?> = _castingTo.asStateFlow()

    /** Lo último enviado al TV. */
    @Volatile internal var castUrl: String = ""
    /**
     * castUrl, castTitle and castAudio are written only after a successful DLNA or Cast start in
     * start(). Epic starts leave them unchanged.
     */
    @Volatile internal var castTitle: String = ""
    /**
     * -1 means no audio-track filtering.
     */
    @Volatile internal var castAudio = -1
    /** Posición de origen desde la que arranca el TS enviado al TV. */
    @Volatile internal var castStartMs = 0L
    /** Posición y duración de lo que reproduce el TV EpicTV. */
    @Volatile internal var epicTvPos = 0L
    /**
     * 0 means unknown. epicHold's progress then falls back to the local duration.
     */
    @Volatile internal var epicTvDur = 0L
    /** Hasta cuándo no se consulta la posición al TV tras un salto. */
    @Volatile internal var pollAfter = 0L
    /** URL del subtítulo activo en el reproductor. */
    internal fun selectedSubtitleUrl(): String? =
        player.currentStream()
            ?.subtitles?.getOrNull(player.selectedSubtitle.value - 1)?.url
    /**
     * Captured in start() from selectedSubtitleUrl(). A selectedSubtitle value of 0 gives index -1
     * and therefore null. It is cast()'s default subtitleUrl.
     */
    @Volatile internal var castSubtitle: String? = null
    /** Cuánto lleva reproducido el TV desde [castStartMs]. */
    @Volatile internal var tvElapsedMs = 0L
    /**
     * Only one follow loop runs at a time: start and startEpic cancel the previous one before
     * launching.
     */
    private var followJob: Job? = null
    /**
     * Stored so holdLocal and epicHold can reinstall it after pausing with no remote set.
     */
    private var remoteTarget: RemoteTarget? = null
    /**
     * Each new seek or volume change cancels the previous job. A blocking HTTP request that is
     * already running is not interrupted by cancellation.
     */
    internal var seekJob: Job? = null
    internal var volumeJob: Job? = null
    /**
     * The last HLS job registered by cast(). Its writtenMs shows how far the relay has sent, and
     * holdLocal reports this as the third PlayerProgress value.
     */
    @Volatile private var currentJob: HlsJob? = null
    /** El segmentador de Chromecast, para pararlo al cambiar de cosa. */
    @Volatile internal var castSegmenter: TsSegmenter? = null
    /** La conexión CASTV2 con el Chromecast. */
    @Volatile internal var castSession: CastV2? = null

    /**
     * Returns null on success or a localized error message. Epic devices branch off before
     * anything else. The start position, audio index and subtitle are read before holdLocal parks
     * the local player.
     */
    suspend fun start(device: CastDevice, title: String): String? {
        device.epicBase?.let { return startEpic(device, it) }
        val stream = player.currentStream()
            ?: return str(R.string.cast_open_first)
        val start = vodPositionMs()
        val audio = player.muxAudioIndex()
        castSubtitle = selectedSubtitleUrl()
        // Set to the requested position here. cast() may lower it to the start of the HLS segment
        // that contains it.
        castStartMs = start
        // Reset so the handed-off progress reports castStartMs until the first TV poll succeeds.
        tvElapsedMs = 0
        holdLocal(stream.playlistUrl, start)
        // On failure, the local player is released at the original position and the error is
        // returned. castingTo stays unchanged and no follow loop starts.
        cast(device, stream.playlistUrl, title, start, audio)?.let {
            releaseLocal(start); return it
        }
        castUrl = stream.playlistUrl; castTitle = title; castAudio = audio
        _castingTo.value = device
        withContext(Dispatchers.Main) { CastService.start(context, device.name) }
        val target = DlnaRemoteTarget(device, this)
        player.setRemote(target)
        remoteTarget = target
        // Título sin el sufijo de episodio, para nombrar los siguientes.
        val base = stream.episodeNumber.takeIf { it > 0 }?.let { n ->
            val tag = str(R.string.player_episode_title_fmt, "", n)
            // The episode tag is the formatted suffix with an empty title. base is the title
            // without that suffix. It is null when there is no episode number or the title does
            // not end with the tag.
            if (tag.isNotEmpty() && title.endsWith(tag)) title.removeSuffix(tag) else null
        }
        followJob?.cancel()
        // Runs on the IO scope until castingTo changes.
        followJob = scope.launch { syncStream(this, stream, audio, device, base) }
        return null
    }

    /** Deja de enviar y devuelve la reproducción al equipo. */
    fun end() {
        // Does nothing when not casting. castingTo is cleared first so the follow loops stop on
        // their next tick.
        val device = _castingTo.value ?: return
        _castingTo.value = null
        CastService.stop(context)
        followJob?.cancel()
        seekJob?.cancel()
        remoteTarget = null
        // The remote is cleared before releaseLocal hands playback back.
        player.setRemote(null)
        // Epic: stop the TV and resume locally at the last reported Epic position. The return
        // skips the DLNA/Cast path.
        device.epicBase?.let { base ->
            scope.launch {
                EpicSender.stop(base)
                releaseLocal(epicTvPos)
            }
            return
        }
        scope.launch {
            // The TV position is read once more before stopBlock(), which stops the Cast app. A
            // result of 0 means unknown, and the last polled tvElapsedMs is used instead. For
            // example, castStartMs 12000 and a TV position of 30000 resume locally at 42000.
            val elapsed = tvPositionMs(device).takeIf { it > 0 } ?: tvElapsedMs
            stopBlock(device)
            releaseLocal(castStartMs + elapsed)
        }
    }

    /** Devuelve la reproducción local, en [at] si se conoce. */
    internal fun releaseLocal(at: Long) {
        // After a hand-off, takeBack(at) is called and the flag is cleared, so a second release
        // takes the else branch. Otherwise the player seeks only for VOD with a positive position,
        // and then always resumes.
        if (handedOff) {
            handedOff = false
            player.takeBack(at)
        } else {
            if (player.progress.value.durationMs > 0 && at > 0) player.seekTo(at)
            player.resume()
        }
    }

    /** Si el reproductor local cedió su progreso al TV. */
    @Volatile private var handedOff = false

    /** Aparca la reproducción local mientras se envía al TV. */
    internal fun holdLocal(url: String, startMs: Long) {
        // A hand-off happens only for VOD (duration > 0) from a loopback URL. Anything else just
        // pauses locally.
        val p = player.progress.value
        if (p.durationMs > 0 && url.contains("127.0.0.1")) {
            handedOff = true
            // Progress provider: the position is castStartMs + tvElapsedMs, and the third value is
            // how far writtenMs is ahead of it, never negative. For example, castStartMs 12000,
            // elapsed 5000 and writtenMs 36000 give (17000, duration, 19000).
            player.handOff(startMs) {
                val pos = castStartMs + tvElapsedMs
                val live = currentJob?.writtenMs ?: pos
                PlayerProgress(pos, player.progress.value.durationMs, (live - pos).coerceAtLeast(0))
            }
        } else {
            // pause() runs with no remote set; then the previous remoteTarget, if any, is set
            // again.
            player.setRemote(null)
            player.pause()
            remoteTarget?.let { player.setRemote(it) }
        }
    }

    /** Mando a distancia de un TV DLNA. */
    private fun remoteFor(device: CastDevice) = object : RemoteTarget {
        // Fire-and-forget: runCatching swallows any failure, and no result reaches the caller.
        override fun pause() { scope.launch { runCatching { soap(device, "Pause", "") } } }
        override fun resume() { scope.launch { runCatching { soap(device, "Play", "<Speed>1</Speed>") } } }

        override fun seekTo(positionMs: Long) {
            seekJob?.cancel()
            seekJob = scope.launch {
                runCatching {
                    // Formatted as H:MM:SS with unpadded hours and whole seconds. For example,
                    // 3725500 becomes "1:02:05".
                    val fmt = "%d:%02d:%02d".format(positionMs / 3600000, positionMs / 60000 % 60, positionMs / 1000 % 60)
                    soap(device, "Seek", "<Unit>REL_TIME</Unit><Target>$fmt</Target>")
                }.onFailure { Log.w(TAG, "seek falló", it) }
            }
        }

        override fun setVolume(value: Float) {
            volumeJob?.cancel()
            volumeJob = scope.launch {
                // Without a RenderingControl URL from the description, volume changes do nothing.
                val control = device.renderingControlUrl ?: return@launch
                runCatching {
                    // A value from 0 to 1 is scaled to 0–100 and rounded, so 0.456 sends 46. There
                    // is no clamping.
                    soap(control, RC, "SetVolume", "<Channel>Master</Channel>" +
                        "<DesiredVolume>${(value * 100).roundToInt()}</DesiredVolume>")
                }.onFailure { Log.w(TAG, "volumen falló", it) }
            }
        }
    }

    /** Pausa el vídeo en la sesión Cast. */
    internal fun pauseCastHost() { castSession?.pause() }

    /** Reanuda la reproducción en la sesión Cast. */
    internal fun resumeCastHost() { castSession?.play() }

    /** Ajusta el volumen de la sesión Cast. */
    internal suspend fun setVolumeCastHost(value: Float) {
        delay(250)
        // No-op without a session, though the 250 ms wait still happens.
        castSession?.setVolume(value)
    }

    /** Salta a una posición arbitraria del vídeo que está en la tele. */
    internal suspend fun seekCast(positionMs: Long, device: CastDevice) {
        delay(700)
        Log.i("DlnaCast", "seek remoto a ${positionMs / 1000} s")
        holdLocal(castUrl, positionMs)
        // Seek restarts the cast of the current URL at positionMs.
        cast(device, castUrl, castTitle, positionMs, castAudio)
    }

    /** Tecla del mando de un Samsung; su renderer DLNA la recibe como la acción AVTransport. */
    internal fun samsungKey(device: CastDevice, key: String) = runCatching {
        if (key == "KEY_PAUSE") soap(device, "Pause", "") else soap(device, "Play", "<Speed>1</Speed>")
    }

    /** Posición local, o 0 en vivo. */
    internal fun vodPositionMs(): Long {
        // Live streams (duration 0) return 0, which cast() treats as no start offset.
        val p = player.progress.value
        return if (p.durationMs > 0) p.positionMs else 0L
    }

    /** Posición del TV respecto al inicio del envío, o 0 si no se sabe. */
    internal fun tvPositionMs(device: CastDevice): Long = runCatching {
        device.castHost?.let {
            castSession?.positionMs()?.takeIf { it > 0 } ?: castSegmenter?.requestedMs ?: 0L
        } ?: run {
            val r = soap(device, "GetPositionInfo", "")
            // For example, "<RelTime>0:01:30" gives 90000.
            val (h, m, s) = Regex("<RelTime>(\\d+):(\\d+):(\\d+)").find(r)!!.destructured
            (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000
        }
    }.getOrDefault(0L)

    /** Sigue lo que reproduce el TV mientras dure el envío. */
    private suspend fun follow(stream: com.privonia.domain.model.StreamInfo, audio: Int, device: CastDevice, base: String?) {
        // Polls once a second. Only positive readings replace tvElapsedMs.
        while (_castingTo.value == device) {
            delay(1000)
            if (System.currentTimeMillis() < pollAfter) continue
            val position = tvPositionMs(device)
            if (position > 0) tvElapsedMs = position
        }
    }

    /**
     * Live sends the channel id and name; Vod sends the ids, title and start position. Both attach
     * the selected audio and subtitle indices.
     */
    internal fun epicBody(now: NowPlaying, positionMs: Long): JSONObject {
        val body = JSONObject()
        when (now) {
            is NowPlaying.Live -> body.put("kind", "live")
                .put("channelId", now.channelId).put("title", now.name)
            is NowPlaying.Vod -> body.put("kind", "vod")
                .put("seriesId", now.seriesId).put("programId", now.programId)
                .put("title", now.title).put("positionMs", positionMs)
        }
        return body.put("audio", player.selectedAudio.value)
            .put("subtitle", player.selectedSubtitle.value)
    }

    /**
     * Only the JSON description is sent; no relay job is registered. A non-null result from
     * EpicSender.play is wrapped in the rejection message.
     */
    private suspend fun startEpic(device: CastDevice, base: String): String? {
        val now = NowPlaying.current
        // Needs both a NowPlaying value and an open stream.
        if (now == null || player.currentStream() == null) return str(R.string.cast_open_first)
        val position = if (now is NowPlaying.Vod) vodPositionMs() else 0L
        EpicSender.play(base, epicBody(now, position))?.let {
            return str(R.string.cast_tv_rejected_fmt, it)
        }
        epicTvPos = position
        epicTvDur = player.progress.value.durationMs
        _castingTo.value = device
        val target = epicRemote(base)
        remoteTarget = target
        player.setRemote(target)
        // Called after setRemote, so epicHold's live branch can reinstall the Epic remote just
        // stored in remoteTarget.
        epicHold(now, position)
        withContext(Dispatchers.Main) { CastService.start(context, device.name) }
        followJob?.cancel()
        followJob = scope.launch { syncEpic(this, now, device, base) }
        return null
    }

    /** Sigue la posición que informa el TV EpicTV. */
    private suspend fun followEpic(now: NowPlaying, device: CastDevice, base: String) {
        while (_castingTo.value == device) {
            delay(1000)
            // Live Epic casts never poll. Only VOD needs a position for resuming.
            if (now !is NowPlaying.Vod || System.currentTimeMillis() < pollAfter) continue
            // A null status skips this tick and keeps the previous values.
            val status = EpicSender.status(base) ?: continue
            epicTvPos = status.positionMs
            if (status.durationMs > 0) epicTvDur = status.durationMs
        }
    }

    /**
     * Same split as holdLocal, but decided by NowPlaying type rather than URL. VOD hands off with
     * the Epic position and duration; live only pauses.
     */
    internal fun epicHold(now: NowPlaying, startMs: Long) {
        if (now is NowPlaying.Vod) {
            handedOff = true
            player.handOff(startMs) {
                val duration = epicTvDur.takeIf { it > 0 } ?: player.progress.value.durationMs
                PlayerProgress(epicTvPos, duration)
            }
        } else {
            player.setRemote(null)
            player.pause()
            remoteTarget?.let { player.setRemote(it) }
        }
    }

    /** Mando a distancia de un TV EpicTV. */
    private fun epicRemote(base: String) = object : RemoteTarget {
        override fun pause() { scope.launch { EpicSender.pause(base) } }
        override fun resume() { scope.launch { EpicSender.resume(base) } }

        override fun seekTo(positionMs: Long) {
            // La posición se adelanta y no se consulta al TV durante 3 s.
            epicTvPos = positionMs
            pollAfter = System.currentTimeMillis() + 3000
            seekJob?.cancel()
            seekJob = scope.launch { EpicSender.seek(base, positionMs) }
        }

        override fun setVolume(value: Float) {
            volumeJob?.cancel()
            volumeJob = scope.launch { EpicSender.volume(base, value) }
        }
    }

    /** Busca televisores EpicTV, Chromecast y DLNA en la red. */
    suspend fun discover(): List<CastDevice> = coroutineScope {
        // All five sources start at once. The scan and the preferences read run on IO.
        val net = async(Dispatchers.IO) { NetScan.scan() }
        val epicWide = async { EpicSender.discover(context) }
        val castNsd = async { CastV2.discoverNsd(context) }
        val dlnaMulti = async { ssdpLocations() }
        val known = async(Dispatchers.IO) { knownLocations() }
        val scan = net.await()
        val epicDevices = LinkedHashMap(epicWide.await())
        // Scanned bases missing from discovery are probed directly, and their results are added.
        val fresh = scan.epic.filter { it !in epicDevices.keys }
        if (fresh.isNotEmpty()) {
            epicDevices.putAll(withContext(Dispatchers.IO) { EpicSender.names(fresh) })
        }
        val epic = epicDevices.map { (base, name) ->
            CastDevice(str(R.string.cast_epictv_device_fmt, name), "", epicBase = base)
        }
        // Removes duplicate locations while keeping the order SSDP, scan, remembered.
        val ssdp = LinkedHashSet<String>().apply {
            addAll(dlnaMulti.await()); addAll(scan.dlna); addAll(known.await())
        }
        val descrip = withContext(Dispatchers.IO) {
            // Locations are described one after another. Unreachable ones and those without
            // AVTransport are dropped.
            ssdp.mapNotNull { location -> describe(location)?.let { location to it } }
        }
        // Only locations that answered are stored. An empty result keeps the previous list.
        rememberLocations(descrip.map { it.first })
        // Un TV EpicTV que también responde por DLNA o Cast sale una sola vez.
        val epicHosts = epicDevices.keys.mapNotNull { runCatching { URL(it).host }.getOrNull() }.toSet()
        // One entry per AVTransport URL, excluding those on an Epic host.
        val dlna = descrip.map { it.second }.distinctBy { it.avTransportUrl }
            .filterNot { runCatching { URL(it.avTransportUrl).host }.getOrNull() in epicHosts }
        val devices = LinkedHashMap(castNsd.await())
        val debugHost = if (debuggable) prefs.getString("cast_debug_host", null) else null
        // Scanned hosts, plus the debug-only cast_debug_host preference, that NSD missed are
        // probed. A null probe result adds nothing.
        val missing = (scan.cast + listOfNotNull(debugHost)).filter { it !in devices.keys }
        if (missing.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                missing.forEach { host -> CastV2.infoOf(host)?.let { devices[host] = it } }
            }
        }
        val includeAudio = debuggable && prefs.getBoolean("cast_include_audio", false)
        // Each entry maps a host to a (name, video) pair. Audio-only devices appear only with the
        // debug preference set.
        val cast = devices.filterKeys { it !in epicHosts }
            .filterValues { (_, video) -> video || includeAudio }
            .map { (host, info) ->
                CastDevice(str(R.string.cast_chromecast_device_fmt, info.first), "", castHost = host)
            }
        // Order of the returned list: Epic, then Cast, then DLNA.
        epic + cast + dlna
    }

    /**
     * The address placed in the relay URLs given to the TV. Debug builds may override it with
     * relay_host.
     */
    private fun advertisedIp(): String? =
        (if (debuggable) prefs.getString("relay_host", null) else null) ?: wifiIp()

    /** Ubicaciones DLNA vistas en búsquedas anteriores. */
    internal fun knownLocations(): List<String> =
        prefs.getStringSet("dlna_locations", emptySet()).orEmpty().toList()

    /**
     * The stored set is replaced, not merged.
     */
    private fun rememberLocations(found: List<String>) {
        if (found.isEmpty()) return
        prefs.edit().putStringSet("dlna_locations", found.toSet()).apply()
    }

    /** Búsqueda SSDP de MediaRenderers; devuelve sus LOCATION. */
    internal suspend fun ssdpLocations(): List<String> = withContext(Dispatchers.IO) {
        // A multicast lock is held so the Wi-Fi interface delivers multicast replies. Because it
        // is not reference-counted, one release frees it.
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wifi.createMulticastLock("privonia-cast").apply { setReferenceCounted(false) }
        val locations = linkedSetOf<String>()
        try {
            lock.acquire()
            DatagramSocket().use { socket ->
                socket.soTimeout = 500
                val message = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\n" +
                    "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                    "\r\n"
                val bytes = message.toByteArray()
                val multicast = InetAddress.getByName("239.255.255.250")
                val buffer = ByteArray(4096)
                // Replies are collected for 4 s. The first three loop passes each send one
                // M-SEARCH, so the gap between sends depends on how fast replies arrive, up to the
                // 500 ms timeout.
                val end = System.currentTimeMillis() + 4000
                var sent = 0
                while (System.currentTimeMillis() < end) {
                    // La búsqueda se repite tres veces.
                    if (sent < 3) { socket.send(DatagramPacket(bytes, bytes.size, multicast, 1900)); sent++ }
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        // Only the LOCATION header is used, matched without regard to case.
                        // substringAfter(':') splits at the header's colon and keeps the URL's own
                        // colons. The set removes duplicates.
                        String(packet.data, 0, packet.length).lineSequence()
                            .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                            ?.substringAfter(':')?.trim()?.let(locations::add)
                    } catch (_: SocketTimeoutException) {
                    }
                }
            }
        } catch (e: Exception) {
            // On any failure, the locations collected so far are still returned.
            Log.w(TAG, "SSDP falló", e)
        } finally {
            runCatching { lock.release() }
        }
        Log.i(TAG, "SSDP: ${locations.size} respuesta(s)")
        locations.toList()
    }

    /** Lee la descripción UPnP; null si no ofrece AVTransport. */
    internal fun describe(location: String): CastDevice? = runCatching {
        val xml = httpGet(location)
        // Falls back to "Televisor" when there is no friendlyName. Entities in the name are
        // unescaped.
        val name = Regex("<friendlyName>([^<]*)</friendlyName>")
            .find(xml)?.let { unescapeXml(it.groupValues[1]) } ?: "Televisor"
        // Se busca el servicio por su bloque <service> completo.
        val services = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { it.groupValues[1] }.toList()
        fun control(type: String): String? {
            val service = services.firstOrNull { it.contains("service:$type:") } ?: return null
            val path = Regex("<controlURL>([^<]*)</controlURL>").find(service)
                ?.groupValues?.get(1) ?: return null
            // The control path is resolved against URLBase if present, otherwise against the
            // description location.
            return URL(URL(Regex("<URLBase>([^<]*)</URLBase>").find(xml)
                ?.groupValues?.get(1) ?: location), path).toString()
        }
        val av = control("AVTransport") ?: return null      // sin esto no hay envío
        CastDevice(name, av, control("RenderingControl"))
    }.getOrElse { Log.w(TAG, "descripción $location", it); null }

    /** Envía [playUrl] al TV a través del relay; devuelve el error o null. */
    suspend fun cast(
        device: CastDevice,
        playUrl: String,
        title: String,
        startMs: Long = 0,
        audioIndex: Int = -1,
        subtitleUrl: String? = castSubtitle,
    ): String? = withContext(Dispatchers.IO) {
        // Parses the URL and requires a LAN address. It then starts the relay and aligns the start
        // to a segment. Next it registers the subtitle and stream jobs and gives the relay URL to
        // Cast or DLNA. It returns null on success or error text.
        val internal = runCatching { URL(playUrl) }.getOrNull()
            ?: return@withContext str(R.string.cast_channel_unsupported)
        val ip = advertisedIp() ?: return@withContext str(R.string.cast_same_wifi)
        // Debug builds can fix the port with relay_port; 0 lets the system choose. The value is
        // ignored if the relay is already running.
        val port = relay.start(if (debuggable) prefs.getInt("relay_port", 0) else 0)
        // The player's headers are used only when playUrl is the stream currently open in the
        // player.
        val headers = player.currentStream()?.takeIf { it.playlistUrl == playUrl }?.headers ?: emptyMap()
        // Inicio real: el del segmento en el que cae startMs.
        val mark = if (startMs > 0 && playUrl.contains(".m3u8"))
            // Applies only to HLS with a positive start. If alignment fails, the unaligned startMs
            // is used and castStartMs is left as it was.
            runCatching { relay.segmentStartMs(playUrl, startMs, headers) }.getOrDefault(startMs)
                .also { castStartMs = it }
        else startMs
        // The subtitle is shifted by mark, the aligned start, so its cues match the TS, which
        // begins at a segment boundary.
        val subUrl = subtitleUrl?.let { "http://$ip:$port/s/${relay.register(SubJob(it, mark))}.srt" }
        val proxied = if (playUrl.contains(".m3u8")) {
            // The job receives the unaligned startMs. pumpHls finds the same segment again through
            // segmentAt.
            val job = HlsJob(playUrl, startMs, audioIndex, subUrl, headers)
            currentJob = job
            "http://$ip:$port/h/${relay.register(job)}.ts"
        } else {
            if (internal.host != "127.0.0.1")
                return@withContext str(R.string.cast_channel_unsupported)
            "http://$ip:$port/r/${relay.registerLocalPort(internal.port)}/a$audioIndex${internal.path}" +
                (internal.query?.let { "?$it" } ?: "")
        }
        // Cast devices leave here, after the relay job exists. The SOAP steps below run only for
        // DLNA.
        if (device.castHost != null) return@withContext castToChromecast(device, proxied, ip, port, title)
        Log.i(TAG, "cast ${device.name} → $proxied")

        // Stop is sent first and its failure is ignored, so a TV that rejects Stop while idle does
        // not abort the cast.
        runCatching { soap(device, "Stop", "") }
        val didl = didl(title, proxied, subUrl)
        try {
            // The URI and the DIDL are escaped because they are placed inside the SOAP XML. The
            // DIDL, which already has escaped fields, is escaped a second time as text.
            soap(device, "SetAVTransportURI",
                "<CurrentURI>${escapeXml(proxied)}</CurrentURI>" +
                "<CurrentURIMetaData>${escapeXml(didl)}</CurrentURIMetaData>")
            // A Play timeout counts as success. Any other error goes to the catch.
            try { soap(device, "Play", "<Speed>1</Speed>") }
            catch (_: SocketTimeoutException) {
                Log.i(TAG, "Play sin respuesta a tiempo; se asume aceptado")
            }
            null
        } catch (e: Exception) {
            // If the exception has no message, the text shown is "null".
            Log.w(TAG, "cast falló", e); str(R.string.cast_tv_rejected_fmt, e.message.toString())
        }
    }

    /**
     * Cast: stops the segmenters and closes the session, with no SOAP call. DLNA: sends Stop and
     * only logs a failure.
     */
    suspend fun stop(device: CastDevice) {
        withContext(Dispatchers.IO) {
            device.castHost?.let {
                relay.stopSegmenters(); castSegmenter = null
                runCatching { castSession?.close() }; castSession = null
                return@withContext
            }
            runCatching { soap(device, "Stop", "") }.onFailure { Log.w(TAG, "stop falló", it) }
        }
    }

    /** Envía al Chromecast una lista HLS producida por [TsSegmenter]. */
    private fun castToChromecast(
        device: CastDevice, proxied: String, advertised: String, relayPort: Int, title: String,
    ): String? {
        // Returned only when castHost is null.
        val castHost = device.castHost ?: return "sin IP"
        // Only one segmenter runs at a time; stopping the others makes their /c/ URLs return 404.
        relay.stopSegmenters()
        // El segmentador lee el relay por loopback.
        val local = proxied.replaceFirst("http://$advertised:$relayPort", "http://127.0.0.1:$relayPort")
        // Also passes whether the local stream has a known duration.
        val segmenter = TsSegmenter(local, player.progress.value.durationMs > 0)
        segmenter.start()
        castSegmenter = segmenter
        val url = "http://$advertised:$relayPort/c/${relay.register(segmenter)}/index.m3u8"
        Log.i(TAG, "cast ${device.name} (Chromecast $castHost) → $url")
        return try {
            // Se reutiliza la sesión abierta con el mismo aparato.
            val session = castSession?.takeIf { it.isOpen && it.host == castHost }
                ?: CastV2.open(castHost).also { castSession = it; it.launch() }
            // load returns null on success, or error text that is wrapped in the rejection
            // message.
            session.load(url, "application/x-mpegURL", title, true)
                ?.let { str(R.string.cast_tv_rejected_fmt, it) }
        } catch (e: Exception) {
            Log.w(TAG, "Chromecast falló", e)
            // On failure the session is dropped, so the next cast opens a new one.
            castSession?.close(); castSession = null
            str(R.string.cast_tv_rejected_fmt, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Shorthand for AVTransport calls to the device's avTransportUrl.
     */
    internal fun soap(device: CastDevice, action: String, args: String): String =
        soap(device.avTransportUrl, AVT, action, args)

    internal fun soap(controlUrl: String, service: String, action: String, args: String): String {
        // InstanceID 0 comes before every action's arguments. args is inserted as given, so
        // callers escape any values in it.
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$service\"><InstanceID>0</InstanceID>$args" +
            "</u:$action></s:Body></s:Envelope>"
        val conn = URL(controlUrl).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000
            conn.readTimeout = 10_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            // The SOAPACTION header is "service#action" in double quotes.
            conn.setRequestProperty("SOAPACTION", "\"$service#$action\"")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // For a non-2xx response, any UPnP errorDescription is added to the exception message,
            // for example "SetAVTransportURI HTTP 500 …". cast() shows that message to the user.
            if (code !in 200..299) {
                val errorText = conn.errorStream?.bufferedReader()?.readText() ?: ""
                val detail = Regex("<errorDescription>([^<]*)").find(errorText)
                    ?.groupValues?.get(1)?.let { " $it" } ?: ""
                error("$action HTTP $code$detail")
            }
            // The response body is returned; tvPositionMs reads RelTime from it.
            return conn.inputStream.bufferedReader().readText()
        } finally { conn.disconnect() }
    }

    /**
     * Builds the item metadata with the TS URL and the same DLNA_FEATURES used in the relay
     * headers.
     */
    private fun didl(title: String, url: String, subUrl: String?): String {
        val t = escapeXml(title); val u = escapeXml(url)
        // El subtítulo se anuncia de tres formas: res text/srt, CaptionInfoEx y CaptionInfo.
        val sub = subUrl?.let {
            """<res protocolInfo="http-get:*:text/srt:*">${escapeXml(it)}</res>""" +
            """<sec:CaptionInfoEx sec:type="srt">${escapeXml(it)}</sec:CaptionInfoEx>""" +
            """<sec:CaptionInfo sec:type="srt">${escapeXml(it)}</sec:CaptionInfo>"""
        } ?: ""
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:sec=\"http://www.sec.co.kr/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>$t</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:video/mp2t:$DLNA_FEATURES\">$u</res>$sub</item></DIDL-Lite>"
    }

    /**
     * Short 4 s timeouts, because discover() calls this for each location in turn.
     */
    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.inputStream.bufferedReader().readText()
        } finally { conn.disconnect() }
    }

    /** Primera IPv4 privada de una interfaz activa, con la wifi primero. */
    private fun wifiIp(): String? =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress

    /**
     * Read again on every access. It holds the debug overrides and the remembered DLNA locations.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
    /**
     * Controls all debug preference overrides and disk capture.
     */
    private val debuggable get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private companion object {
        const val TAG = "DlnaCast"
        const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"
        /**
         * Shared by writeHeaders and didl, so the relay header and the DIDL protocolInfo always
         * match.
         */
        const val DLNA_FEATURES = "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
        /** Tope de la copia a disco de lo enviado al TV. */
        const val CAPTURE_MAX = 400L * 1024 * 1024
        /** Cuánto se espera un segmento de un directo antes de saltarlo. */
        const val LIVE_SEGMENT_WAIT_MS = 8_000L

        /**
         * & is replaced first, so entities added by the later replacements are not escaped twice.
         * Apostrophes are left as they are.
         */
        fun escapeXml(s: String) =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /**
         * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
         */
        fun unescapeXml(s: String) =
            s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
    }
}
