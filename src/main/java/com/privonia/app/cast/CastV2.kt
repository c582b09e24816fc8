/*
 * Opens a TLS connection to a Cast device, speaks the Cast v2 framed protocol over it, and finds
 * such devices on the local network. Building an instance connects, sends CONNECT to the platform,
 * then starts a reader thread and a 5-second heartbeat thread. launch must succeed before load,
 * play, pause, stopMedia or positionMs act, because it stores the transportId they address.
 * request registers a future per requestId in pending, readLoop completes it when a reply with
 * that id arrives, and close fails every future still waiting. The companion finds devices through
 * NSD or probes one host's HTTP setup endpoint.
 */
package com.privonia.app.cast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlin.text.Charsets
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Cliente Google Cast v2 mínimo: el protocolo real por TLS (puerto 8009),
 * enmarcado por 4 bytes big-endian y un CastMessage codificado a mano en protobuf
 * (unos pocos campos).
 */
class CastV2 private constructor(val host: String) {

    /**
     * Runs during construction: the connect timeout is 4000 ms, and soTimeout 0 lets reads block
     * indefinitely, so the reader thread only ends when the socket closes or the stream fails. On
     * any failure the half-open socket is closed before rethrowing.
     */
    private val socket: SSLSocket = SSLContext.getInstance("TLS").run {
        init(null, arrayOf<TrustManager>(TrustAll), null)
        (socketFactory.createSocket() as SSLSocket).apply {
            try {
                connect(InetSocketAddress(host, PORT), 4000)
                soTimeout = 0
                startHandshake()
            } catch (e: Exception) {
                runCatching { this@apply.close() }
                throw e
            }
        }
    }
    private val out = socket.outputStream
    /**
     * Volatile because it is written by whichever thread calls close and read by the reader and
     * heartbeat loops, which stop on their next check.
     */
    @Volatile private var closed = false

    private val requestIds = AtomicInteger(1)
    /**
     * requestId to the future awaiting its reply; request adds an entry and always removes it in
     * its finally, whether the reply came, timed out or failed.
     */
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()

    /**
     * Set only by launch; while null, load returns an error string and the media commands and
     * positionMs return early.
     */
    @Volatile private var transportId: String? = null
    @Volatile private var sessionId: String? = null

    /** Última media-session reportada por MEDIA_STATUS (el 1º del array). */
    @Volatile var mediaSessionId: Int = 0
        private set
    /**
     * Replaced by readLoop with the first entry of every MEDIA_STATUS; close does not reset it.
     */
    @Volatile var lastMedia: JSONObject? = null
        private set

    val isOpen get() = !closed

    init {
        try {
            // CONNECT goes out before the threads start, so a failed first write closes the socket
            // and makes the constructor throw.
            send(PLATFORM, NS_CONNECTION, JSONObject().put("type", "CONNECT"))
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
        thread(name = "cast-read", isDaemon = true) { readLoop() }
        thread(name = "cast-ping", isDaemon = true) {
            while (!closed) {
                // A failed heartbeat send closes the connection, which ends this loop at its next
                // check.
                runCatching { send(PLATFORM, NS_HEARTBEAT, JSONObject().put("type", "PING")) }
                    .onFailure { close() }
                Thread.sleep(5000)
            }
        }
    }

    /** Arranca (o reutiliza, si ya está en marcha) la app receptora indicada. */
    fun launch(appId: String = DEFAULT_RECEIVER) {
        // Reuses the app if platform status already lists it with a transportId; otherwise LAUNCH
        // gets 20 s, and if its reply does not yet show the app, waitApp polls.
        val status = request(PLATFORM, NS_RECEIVER, JSONObject().put("type", "GET_STATUS"))
        var app = runningApp(status, appId)
        if (app == null) {
            val launched = request(
                PLATFORM, NS_RECEIVER,
                JSONObject().put("type", "LAUNCH").put("appId", appId), timeoutS = 20
            )
            app = runningApp(launched, appId) ?: waitApp(appId)
        }
        transportId = app.getString("transportId")
        // optString yields an empty string when absent, and stopApp then skips the platform STOP.
        sessionId = app.optString("sessionId")
        // Media messages are addressed to transportId, so a virtual connection to it is opened
        // first.
        send(transportId!!, NS_CONNECTION, JSONObject().put("type", "CONNECT"))
    }

    /**
     * Polls up to 20 times, 500 ms apart; each GET_STATUS can itself wait 8 s or throw. Ends with
     * IllegalStateException if the app never appears.
     */
    private fun waitApp(appId: String): JSONObject {
        repeat(20) {
            Thread.sleep(500)
            val s = request(PLATFORM, NS_RECEIVER, JSONObject().put("type", "GET_STATUS"))
            runningApp(s, appId)?.let { return it }
        }
        error("el receptor no abrió")
    }

    /**
     * Returns the first application entry with the given appId that has a transportId; entries
     * without one are skipped as not yet usable. Null when status or applications is missing.
     */
    private fun runningApp(status: JSONObject, appId: String): JSONObject? {
        val apps = status.optJSONObject("status")?.optJSONArray("applications") ?: return null
        for (i in 0 until apps.length()) {
            val a = apps.getJSONObject(i)
            if (a.optString("appId") == appId && a.has("transportId")) return a
        }
        return null
    }

    /** Carga un medio en el receptor. null = OK; si no, el mensaje de error. */
    fun load(url: String, contentType: String, title: String, live: Boolean): String? {
        val tr = transportId ?: return "sin receptor"
        val media = JSONObject()
            .put("contentId", url)
            .put("contentUrl", url)
            .put("contentType", contentType)
            .put("streamType", if (live) "LIVE" else "BUFFERED")
            .put("metadata", JSONObject().put("metadataType", 0).put("title", title))
        // Any timeout or closed-connection failure from request is not caught here and propagates
        // to the caller.
        val resp = request(
            tr, NS_MEDIA,
            JSONObject().put("type", "LOAD").put("media", media)
                .put("autoplay", true).put("currentTime", 0),
            timeoutS = 30
        )
        // Success is judged only by the reply type; mediaSessionId comes from the first status
        // entry, or 0 if missing.
        if (resp.optString("type") == "MEDIA_STATUS") {
            mediaSessionId = resp.optJSONArray("status")?.optJSONObject(0)
                ?.optInt("mediaSessionId") ?: 0
            return null
        }
        // Example: a reply {"type":"ERR","reason":"BAD"} yields "ERR (BAD)"; a reply with neither
        // field yields "LOAD falló".
        return resp.optString("type").ifEmpty { "LOAD falló" } +
            resp.optString("reason").let { if (it.isEmpty()) "" else " ($it)" }
    }

    fun play() = media("PLAY")
    fun pause() = media("PAUSE")
    /** Para el reproductor del receptor, no cierra la sesión. */
    fun stopMedia() = media("STOP")

    /**
     * Fire-and-forget: no future is registered for this requestId, so readLoop finds no pending
     * entry and drops the reply. Does nothing without a transport or with mediaSessionId 0, and
     * send failures are swallowed.
     */
    private fun media(type: String) {
        val tr = transportId ?: return
        if (mediaSessionId == 0) return
        runCatching {
            send(
                tr, NS_MEDIA,
                JSONObject().put("type", type).put("mediaSessionId", mediaSessionId)
                    .put("requestId", requestIds.getAndIncrement())
            )
        }
    }

    /** Volumen del dispositivo Cast: 0f..1f (dispositivo, no player ni stream). */
    fun setVolume(level: Float) {
        // Addressed to the platform, so it works without launch; e.g. 1.5f is clamped to 1.0.
        runCatching {
            send(
                PLATFORM, NS_RECEIVER,
                JSONObject().put("type", "SET_VOLUME")
                    .put("requestId", requestIds.getAndIncrement())
                    .put("volume", JSONObject().put("level", level.coerceIn(0f, 1f)))
            )
        }
    }

    /** Posición actual del media en ms según el receptor (null si no hay status). */
    fun positionMs(): Long? = runCatching {
        // The return is non-local from the inline lambda, ending positionMs with null.
        val tr = transportId ?: return null
        val s = request(tr, NS_MEDIA, JSONObject().put("type", "GET_STATUS"), timeoutS = 4)
        // currentTime is in seconds, e.g. 12.345 becomes 12345 ms; a missing value defaults to
        // -1.0, giving -1000, which is filtered to null.
        val secs = s.optJSONArray("status")?.optJSONObject(0)?.optDouble("currentTime", -1.0)
        secs?.let { (it * 1000).toLong() }?.takeIf { it >= 0 }
    }.getOrNull()

    /** Cierra la app receptor (corta la emisión en la tele) y la conexión. */
    fun stopApp() {
        // Order matters: the player is stopped while the transport connection still exists, then
        // the platform STOP, then the socket closes; each step's failures are ignored.
        runCatching { stopMedia() }
        sessionId?.let {
            if (it.isNotEmpty()) {
                runCatching {
                    send(
                        PLATFORM, NS_RECEIVER,
                        JSONObject().put("type", "STOP").put("sessionId", it)
                            .put("requestId", requestIds.getAndIncrement())
                    )
                }
            }
        }
        close()
    }

    fun close() {
        // Closing the socket unblocks readLoop's readInt; failing pending futures makes waiting
        // request calls throw ExecutionException at once instead of waiting for their timeout.
        if (closed) return
        closed = true
        runCatching { socket.close() }
        pending.values.forEach { it.completeExceptionally(IllegalStateException("conexión cerrada")) }
    }

    // --- protocolo -----------------------------------------------------------

    private fun request(dest: String, ns: String, msg: JSONObject, timeoutS: Long = 8): JSONObject {
        // The future is registered before sending so a fast reply cannot arrive before its entry
        // exists.
        val id = requestIds.getAndIncrement()
        val f = CompletableFuture<JSONObject>()
        pending[id] = f
        try {
            send(dest, ns, msg.put("requestId", id))
            // Throws TimeoutException after timeoutS seconds, or ExecutionException when close
            // fails the future.
            return f.get(timeoutS, TimeUnit.SECONDS)
        } finally {
            pending.remove(id)
        }
    }

    /**
     * Every write to out goes through here, and synchronization keeps caller, heartbeat and reader
     * PONG frames from interleaving.
     */
    @Synchronized
    private fun send(dest: String, ns: String, payload: JSONObject) {
        // Fields of a CastMessage in tag order; values 0 select the first protocol version and a
        // string payload.
        val msg = ByteArrayOutputStream().apply {
            varintField(1, 0)                 // protocol_version = CASTV2_1_0
            stringField(2, SENDER)            // source_id
            stringField(3, dest)              // destination_id
            stringField(4, ns)                // namespace
            varintField(5, 0)                 // payload_type = STRING
            stringField(6, payload.toString())
        }.toByteArray()
        val len = msg.size
        // Four-byte big-endian length prefix, e.g. 300 is written as 00 00 01 2C.
        out.write(byteArrayOf(
            (len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()
        ))
        out.write(msg)
        out.flush()
    }

    private fun readLoop() {
        val input = DataInputStream(socket.inputStream)
        try {
            while (!closed) {
                val len = input.readInt()
                // Accepted lengths are 1 to 1048576 bytes; anything else throws, which ends the
                // loop and closes the connection.
                if (len <= 0 || len > 1 shl 20) error("mensaje inválido ($len)")
                val buf = ByteArray(len)
                input.readFully(buf)
                val (ns, json) = parse(buf)
                // Payloads that are not JSON are skipped.
                val m = runCatching { JSONObject(json) }.getOrNull() ?: continue
                when (m.optString("type")) {
                    "PING" -> send(PLATFORM, NS_HEARTBEAT, JSONObject().put("type", "PONG"))
                    "CLOSE" -> if (ns == NS_CONNECTION) close()
                    "MEDIA_STATUS" -> m.optJSONArray("status")?.optJSONObject(0)?.let { s ->
                        lastMedia = s
                        if (s.has("mediaSessionId")) mediaSessionId = s.getInt("mediaSessionId")
                    }
                }
                // Runs after the state updates above, so a request waiting on MEDIA_STATUS sees
                // mediaSessionId and lastMedia already set. Ids with no pending entry are ignored.
                m.optInt("requestId", 0).let { if (it != 0) pending[it]?.complete(m) }
            }
        } catch (e: Exception) {
            // Only logs when the failure was not caused by a local close; finally closes either
            // way.
            if (!closed) Log.i(TAG, "conexión con $host cerrada: ${e.message}")
        } finally {
            close()
        }
    }

    /** Decoder mínimo: campos varint/length-delimited de CastMessage (1=versión,
     *  4=namespace, 6=payload). Devuelve (namespace, payload). */
    private fun parse(buf: ByteArray): Pair<String, String> {
        // Walks tags: wire type 0 values are read and dropped, wire type 2 values are read as
        // UTF-8 and only fields 4 and 6 are kept; any other wire type throws, ending readLoop.
        // E.g. tag 0x22 is field 4, type 2.
        var ns = ""
        var json = ""
        var i = 0
        // Little-endian 7-bit groups while the high bit is set, e.g. AC 02 gives 44 + 2·128 = 300.
        fun varint(): Long {
            var shift = 0; var result = 0L
            while (true) {
                val b = buf[i++].toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) break
                shift += 7
            }
            return result
        }
        while (i < buf.size) {
            val key = varint().toInt()
            when (key and 7) {
                0 -> varint()
                2 -> {
                    val n = varint().toInt()
                    // Throws if n runs past the end of the buffer, which also ends readLoop.
                    val s = String(buf, i, n, Charsets.UTF_8); i += n
                    when (key ushr 3) {
                        4 -> ns = s
                        6 -> json = s
                    }
                }
                else -> error("wire type ${key and 7}")
            }
        }
        return ns to json
    }

    private fun ByteArrayOutputStream.varint(v: Long) {
        var n = v
        // Emits low 7 bits with the continuation bit until the rest fits, e.g. 300 becomes AC 02.
        while (n and 0x7FL.inv() != 0L) { write(((n and 0x7FL) or 0x80L).toInt()); n = n ushr 7 }
        write(n.toInt())
    }

    private fun ByteArrayOutputStream.varintField(field: Int, v: Long) {
        // Tag is field shl 3 with wire type 0, e.g. field 5 gives 0x28.
        varint((field shl 3).toLong()); varint(v)
    }

    private fun ByteArrayOutputStream.stringField(field: Int, v: String) {
        val b = v.toByteArray(Charsets.UTF_8)
        // Wire type 2 then byte length then bytes, e.g. field 6 gives tag 0x32.
        varint((field shl 3 or 2).toLong()); varint(b.size.toLong()); write(b)
    }

    // Los dispositivos Cast presentan certificados autofirmados.
    private object TrustAll : X509TrustManager {
        /**
         * Accepts every chain without checks; used by the 8009 socket and by infoOf's HTTPS probe.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val TAG = "CastV2"
        const val PORT = 8009
        /**
         * Destination for connection, heartbeat and receiver messages; media messages go to
         * transportId instead.
         */
        private const val PLATFORM = "receiver-0"
        private const val SENDER = "sender-epictv"
        private const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        private const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val NS_MEDIA = "urn:x-cast:com.google.cast.media"
        // Default Media Receiver de Google.
        const val DEFAULT_RECEIVER = "CC1AD845"

        const val NSD_TYPE = "_googlecast._tcp."

        fun open(host: String) = CastV2(host)

        // --- Descubrimiento ---

        /** IP → (amistoso, esTV), descubierto por NSD. */
        suspend fun discoverNsd(context: Context, windowMs: Long = 3500): Map<String, Pair<String, Boolean>> {
            val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return emptyMap()
            // Unlimited capacity so NSD callbacks never block on trySend.
            val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
            val discovery = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onServiceFound(info: NsdServiceInfo) { found.trySend(info) }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            val started = runCatching { nsd.discoverServices(NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery) }
            if (started.isFailure) return emptyMap()
            val hosts = mutableMapOf<String, Pair<String, Boolean>>()
            try {
                // Resolution is sequential, each up to 2 s, inside windowMs; when the window ends
                // the loop is cancelled and hosts found so far are returned.
                withTimeoutOrNull(windowMs) {
                    for (info in found) {
                        val resolved = resolve(nsd, info) ?: continue
                        val host = resolved.host?.hostAddress ?: continue
                        if (':' in host) continue // se descartan direcciones IPv6
                        // The fn TXT attribute is preferred, falling back to the service name.
                        val amistoso = resolved.attributes["fn"]?.let { String(it) } ?: resolved.serviceName
                        val ca = resolved.attributes["ca"]?.let { String(it).toIntOrNull() }
                        // True when ca is absent or its bit 0 is set, e.g. ca=5 gives true and
                        // ca=4 gives false. Later entries for the same host overwrite earlier
                        // ones.
                        val esTv = ca == null || ca and 1 != 0
                        hosts[host] = amistoso to esTv
                    }
                }
            } finally {
                // Discovery is stopped even when the window times out.
                runCatching { nsd.stopServiceDiscovery(discovery) }
            }
            return hosts
        }

        private suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): NsdServiceInfo? {
            // Capacity 1 lets either callback deliver without blocking; no callback within 2000 ms
            // yields null.
            val box = Channel<NsdServiceInfo?>(1)
            val started = runCatching {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, errorCode: Int) { box.trySend(null) }
                    override fun onServiceResolved(i: NsdServiceInfo) { box.trySend(i) }
                })
            }
            if (started.isFailure) return null
            return withTimeoutOrNull(2000) { box.receive() }
        }

        /** Info de un dispositivo Cast por su API HTTP (8443 TLS, luego 8008 plana). */
        fun infoOf(host: String): Pair<String, Boolean>? {
            // HTTPS on 8443 is tried first; the first URL yielding a non-blank name wins, and any
            // exception moves on to the next.
            val urls = listOf(
                "https://$host:8443/setup/eureka_info?params=name,device_info",
                "http://$host:8008/setup/eureka_info?params=name,device_info",
            )
            for (u in urls) {
                val parsed = runCatching {
                    val c = URL(u).openConnection() as HttpURLConnection
                    if (c is HttpsURLConnection) {
                        val ctx = SSLContext.getInstance("TLS").apply {
                            init(null, arrayOf<TrustManager>(TrustAll), null)
                        }
                        c.sslSocketFactory = ctx.socketFactory
                        c.hostnameVerifier = HostnameVerifier { _, _ -> true }
                    }
                    try {
                        // Timeouts are set before inputStream, which is what triggers the connect.
                        c.connectTimeout = 1500; c.readTimeout = 2000
                        val body = c.inputStream.bufferedReader().readText()
                        val json = JSONObject(body)
                        val caps = json.optJSONObject("device_info")?.optJSONObject("capabilities")
                        // Display support defaults to true when capabilities or the flag is
                        // absent.
                        val display = caps?.let {
                            if (it.has("display_supported")) it.optBoolean("display_supported") else true
                        } ?: true
                        json.optString("name").takeIf { it.isNotBlank() }?.let { it to display }
                    } finally {
                        c.disconnect()
                    }
                }.getOrNull()
                if (parsed != null) return parsed
            }
            return null
        }
    }
}
