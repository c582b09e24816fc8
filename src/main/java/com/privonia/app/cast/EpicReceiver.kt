/*
 * Runs a small LAN control receiver. A raw-socket HTTP/1.1 server answers one JSON request per
 * connection on GET /info and /status and POST /play and /control. start() binds the TCP socket
 * first, then advertises the port it actually got through SSDP replies and an NSD/DNS-SD
 * registration, each isolated so one failing leaves the others running; stop() closes and releases
 * all of them. Play orders are published to the shared requests flow and may seed a one-shot VOD
 * start position for takeVodStart. Requested audio and subtitle indices are applied later by a
 * coroutine that watches the player's ready and track flows.
 */
package com.privonia.app.cast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.privonia.domain.port.PlayerEngine
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Receptor de órdenes remotas en la LAN: servidor HTTP mínimo en TCP [PORT], anunciado por
 * SSDP y mDNS. Si el SSDP no está disponible, el receptor TCP y el mDNS siguen operativos.
 *
 * Las órdenes de reproducción se publican en [requests]; las pistas `audio`/`subtitle` son
 * índices que se aplican con `selectAudioTrack`/`selectSubtitleTrack` cuando el reproductor
 * ya las expone.
 */
@Singleton
class EpicReceiver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val player: PlayerEngine,
) {
    /** Orden remota de reproducción. */
    sealed interface RemotePlay {
        data class Live(val channelId: String) : RemotePlay
        /**
         * programId may be empty, because play reads it with optString; the resume key then falls
         * back to seriesId.
         */
        data class Vod(val seriesId: String, val programId: String) : RemotePlay
    }

    /**
     * SupervisorJob keeps one failing coroutine (a track wait or a control command) from
     * cancelling the other work launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Espera a que las pistas estén disponibles para aplicar las pedidas (cancelable). */
    private var tracksJob: Job? = null

    /**
     * Volatile because the accept and SSDP threads read these while the synchronized start/stop
     * write them.
     */
    @Volatile private var server: ServerSocket? = null
    @Volatile private var ssdp: MulticastSocket? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /** UUID estable de este receptor (SSDP `USN`). Persistido bajo `xt_settings`. */
    private val uuid: String by lazy {
        // The first access reads the stored id. If none exists, a random one is generated and
        // saved asynchronously with apply(), so later runs reuse the same USN.
        val sp = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        sp.getString("receiver_uuid", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("receiver_uuid", it).apply()
        }
    }

    /**
     * Falls back to Build.MODEL when the DEVICE_NAME lookup throws, returns null or returns a
     * blank string.
     */
    private fun tvName(): String = runCatching {
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: Build.MODEL

    @Synchronized
    fun start() {
        // Makes start idempotent: a second call while the server socket exists does nothing.
        if (server != null) return
        // Tries the fixed PORT with reuseAddress so a quick restart can rebind. If that fails it
        // takes an ephemeral port, and that port is the one advertised, so clients must discover
        // it rather than assume PORT.
        val sock = runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) } }
            .getOrElse { runCatching { ServerSocket(0) }.getOrNull() }
        if (sock == null) { Log.w(TAG, "receptor: sin socket"); return }
        server = sock
        val port = sock.localPort
        Log.i(TAG, "receptor en puerto $port")

        // The accept loop ends when accept throws, which is what happens once stop() closes the
        // server socket.
        thread(isDaemon = true, name = "epic-receiver") {
            while (!sock.isClosed) {
                val client = runCatching { sock.accept() }.getOrNull() ?: break
                runCatching {
                    // Each connection gets its own daemon thread, and use() closes the socket
                    // after serve. This makes every connection carry exactly one request, matching
                    // the Connection: close header.
                    thread(isDaemon = true) {
                        client.use { c -> runCatching { serve(c) }.onFailure { Log.w(TAG, "request", it) } }
                    }
                }
            }
        }
        // SSDP and mDNS start after the TCP server so they can advertise its real port; a failure
        // in either is only logged.
        runCatching { startSsdp(port) }.onFailure { Log.w(TAG, "", it) }   // aislado
        runCatching { registerNsd(port) }.onFailure { Log.w(TAG, "mDNS", it) } // aislado
    }

    @Synchronized
    fun stop() {
        // Closing the server socket breaks the accept loop, and closing the SSDP socket makes its
        // receive fail and end its loop.
        runCatching { server?.close() }; server = null
        runCatching { ssdp?.close() }; ssdp = null
        nsdListener?.let { l ->
            runCatching { (context.getSystemService(Context.NSD_SERVICE) as NsdManager).unregisterService(l) }
        }
        nsdListener = null
        runCatching { multicastLock?.release() }; multicastLock = null
    }

    // ── SSDP/UPnP (puerto 1900) ──────────────────────────────────────────
    private fun startSsdp(port: Int) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // The multicast lock lets Wi-Fi deliver multicast packets to the app. It is not
        // reference-counted, so the single release in stop() frees it however many acquires
        // happened.
        multicastLock = wifi?.createMulticastLock("epictv-receiver")?.apply {
            setReferenceCounted(false)
            runCatching { acquire() }
        }
        thread(isDaemon = true, name = "") {
            runCatching { ssdpLoop(port) }.onFailure { Log.w(TAG, "", it) }
        }
    }

    private fun ssdpLoop(port: Int) {
        // Puede fallar → no es fatal: la TV queda por mDNS.
        val mcast = runCatching {
            // The socket is created unbound so reuseAddress can be set before binding port 1900,
            // allowing it to share the SSDP port with other listeners.
            MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(1900))
                joinGroup(InetAddress.getByName(SSDP_GROUP))
            }
        }.onFailure { Log.w(TAG, "SSDP no disponible (queda mDNS)", it) }.getOrNull()
            ?: return
        ssdp = mcast
        val buf = ByteArray(2048)
        // Replies go out through a separate unicast socket, which is closed when the receive loop
        // ends.
        DatagramSocket().use { out ->
            while (!mcast.isClosed) {
                val pkt = DatagramPacket(buf, buf.size)
                // A receive failure, such as after stop() closes the socket, ends the loop.
                if (runCatching { mcast.receive(pkt) }.isFailure) break
                val msg = String(pkt.data, 0, pkt.length)
                // Only M-SEARCH requests are answered, matched case-insensitively; every other
                // datagram is skipped.
                if (!msg.startsWith("M-SEARCH", true)) continue
                val st = msg.lineSequence().firstOrNull { it.startsWith("", true) }
                    ?.substringAfter(':')?.trim() ?: continue
                if (st != ST && st != "") continue
                // The reply needs an address the searcher can reach; with none available, the
                // search gets no answer.
                val ip = runCatching { localIpFor(pkt.address) }.getOrNull() ?: continue
                // LOCATION points at /info on the actual TCP port. USN combines the persisted uuid
                // with ST, so repeated responses identify the same device.
                val resp = buildString {
                    append("HTTP/1.1 200 OK\r\n")
                    append("CACHE-CONTROL: max-age=60\r\n")
                    append("EXT:\r\n")
                    append("LOCATION: http://$ip:$port/info\r\n")
                    append("SERVER: Android UPnP/1.0 EpicTV/1\r\n")
                    append("ST: $ST\r\n")
                    append("USN: uuid:$uuid::$ST\r\n")
                    append("\r\n")
                }.toByteArray()
                // The reply is sent unicast back to the searcher's address and port; send errors
                // are ignored.
                runCatching { out.send(DatagramPacket(resp, resp.size, pkt.socketAddress)) }
            }
        }
    }

    // ── mDNS/NSD _epictv._tcp. ───────────────────────────────────────────
    private fun registerNsd(port: Int) {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        val info = NsdServiceInfo().apply {
            // Android NSD may rename the service on a name conflict; onServiceRegistered logs the
            // final name.
            serviceName = tvName()
            serviceType = NSD_TYPE
            setPort(port)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) { Log.i(TAG, "mDNS: ${i.serviceName}") }
            override fun onRegistrationFailed(i: NsdServiceInfo, code: Int) { Log.w(TAG, "mDNS falló $code") }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, code: Int) {}
        }
        // The listener is stored before registering so stop() can unregister it; a registration
        // exception is swallowed.
        nsdListener = listener
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    /** IP local en la misma subred que el peer (para la `LOCATION` del SSDP). */
    private fun localIpFor(peer: InetAddress): String? {
        // For an IPv6 peer this is null, so the subnet match is skipped and only the fallback
        // below applies.
        val peerV4 = (peer as? Inet4Address)?.address
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
        peerV4?.let { peerBytes ->
            for (iface in ifaces) for (ia in iface.interfaceAddresses) {
                val a = ia.address as? Inet4Address ?: continue
                val prefix = ia.networkPrefixLength.toInt()
                // For prefix 24 the mask is -1 shl 8 = 0xFFFFFF00. Prefix 0 is special-cased
                // because Kotlin Int shifts use only the low 5 bits, so -1 shl 32 would stay all
                // ones instead of 0.
                val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
                if ((ipToInt(a.address) and mask) == (ipToInt(peerBytes) and mask)) return a.hostAddress
            }
        }
        // Fallback: the first site-local IPv4 address on any up, non-loopback interface, or null
        // if there is none.
        return ifaces.flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
    }

    /**
     * Packs the bytes big-endian; 192,168,1,7 becomes 0xC0A80107. The and 0xff undoes sign
     * extension of bytes above 127.
     */
    private fun ipToInt(b: ByteArray): Int =
        ((b[0].toInt() and 0xff) shl 24) or ((b[1].toInt() and 0xff) shl 16) or
            ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)

    // ── HTTP/1.1 mínimo ──────────────────────────────────────────────────
    private fun serve(socket: Socket) {
        val peer = socket.inetAddress
        // Only site-local, loopback and link-local peers are served; any other connection is
        // closed without a response.
        val local = peer.isSiteLocalAddress || peer.isLoopbackAddress || peer.isLinkLocalAddress
        if (!local) return  // solo la LAN local

        // A client that stalls for 10 s makes a read throw, which ends serve and gets logged by
        // the per-connection thread.
        socket.soTimeout = 10_000
        val input = BufferedInputStream(socket.getInputStream())

        val requestLine = readLine(input) ?: return
        // "POST /play?x=1 HTTP/1.1" yields method POST and path /play; the query string is
        // dropped.
        val parts = requestLine.split(' ')
        if (parts.size < 2) return
        val method = parts[0]
        val path = parts[1].substringBefore('?')

        // Headers are read up to the blank line. Only Content-Length is used, clamped to 0..65536,
        // and a malformed value counts as 0, so the body is ignored.
        var contentLength = 0
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            if (line.startsWith("content-length:", ignoreCase = true)) {
                contentLength = line.substringAfter(':').trim().toIntOrNull()?.coerceIn(0, 65_536) ?: 0
            }
        }
        // readFully may return fewer bytes if the stream ends early; the bytes are decoded with
        // the platform default charset.
        val body = if (contentLength > 0) String(readFully(input, contentLength)) else ""

        // Any exception while routing, such as an unparsable JSON body or a missing required
        // field, becomes a 400 carrying the exception message.
        val (code, json) = runCatching { route(method, path, body) }.getOrElse { e ->
            400 to JSONObject().put("error", e.message ?: "bad request")
        }
        // Encoding happens first so Content-Length counts bytes, not characters.
        val payload = json.toString().toByteArray()
        val out = socket.getOutputStream()
        val head = buildString {
            append("HTTP/1.1 $code ${if (code == 200) "" else "Error"}\r\n")
            append("Content-Type: application/json; charset=utf-8\r\n")
            append("Content-Length: ${payload.size}\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(head.toByteArray())
        out.write(payload)
        out.flush()
    }

    /**
     * Method and path must match exactly and case-sensitively; anything else gets a 404.
     */
    private fun route(method: String, path: String, body: String): Pair<Int, JSONObject> = when {
        method == "GET" && path == "/info" -> 200 to JSONObject()
            .put("app", APP_ID).put("name", tvName()).put("version", versionCode())
        method == "GET" && path == "/status" -> 200 to status()
        method == "POST" && path == "/play" -> play(JSONObject(body))
        method == "POST" && path == "/control" -> control(JSONObject(body))
        else -> 404 to JSONObject().put("error", "not found")
    }

    /**
     * Reports 0 when the package info lookup fails.
     */
    private fun versionCode(): Long = runCatching {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }.getOrDefault(0L)

    /**
     * Takes a snapshot of the player's current flow values. paused is this receiver's own flag,
     * set by play and control, not read from the player.
     */
    private fun status(): JSONObject {
        val p = player.progress.value
        return JSONObject()
            .put("positionMs", p.positionMs)
            .put("durationMs", p.durationMs)
            .put("bufferedMs", p.bufferedMs)
            .put("paused", paused)
            .put("buffering", player.buffering.value)
            .put("ready", player.videoReady.value)
            .put("error", player.playbackError.value ?: JSONObject.NULL)
    }

    /**
     * Volatile because HTTP threads and the main dispatcher both write it.
     */
    @Volatile private var paused: Boolean = false

    private fun play(req: JSONObject): Pair<Int, JSONObject> {
        // A missing or empty kind is treated as VOD and any other unknown kind gets a 400. A
        // missing channelId or seriesId makes getString throw, which also ends as a 400.
        val orden = when (req.optString("kind")) {
            "live" -> RemotePlay.Live(req.getString("channelId"))
            "" -> RemotePlay.Vod(req.getString("seriesId"), req.optString("programId"))
            else -> return 400 to JSONObject().put("error", "kind")
        }
        Log.i(TAG, "play remoto: $orden")
        paused = false

        // Siembra la reanudación antes de publicar la orden. Sin programId la clave es el seriesId.
        if (orden is RemotePlay.Vod) {
            // Example: programId "" and seriesId "s42" give key "s42".
            val key = orden.programId.ifEmpty { orden.seriesId }
            // Set before the order is published, so a consumer reacting to it finds its start
            // position. positionMs defaults to 0, and any earlier pending value is overwritten.
            vodStart = key to req.optLong("positionMs", 0L)
        }

        // StateFlow skips emission when the new value equals the current one, so repeating an
        // identical order does not re-notify collectors.
        requests.value = orden

        // Pistas con índice explícito; -1 = sin petición.
        val audio = req.optInt("audio", -1)
        val subtitle = req.optInt("subtitle", -1)
        applyTracks(audio, subtitle)
        return 200 to JSONObject().put("", true)
    }

    /**
     * Aplica las pistas pedidas cuando el stream ya las puede aceptar. Se lanza en el
     * [scope] del receptor y se cancela al empezar otra reproducción.
     *
     * `videoReady` se trata como *pulso*: se espera (con límite de tiempo) a que pase a
     * `false` y entonces a `true`, para no quedarse con el `true` de la reproducción anterior.
     */
    private fun applyTracks(audio: Int, subtitle: Int) {
        // The previous job is cancelled even when no tracks are requested, so a pending selection
        // from an earlier play cannot hit the new stream.
        tracksJob?.cancel()
        if (audio < 0 && subtitle < 0) return
        tracksJob = scope.launch {
            // If videoReady is already false, or never drops within 5 s, this just continues.
            withTimeoutOrNull(5_000) { player.videoReady.first { !it } } // flanco bajo (tolerante)
            // If the stream is not ready within 90 s, the job gives up without selecting anything.
            withTimeoutOrNull(90_000) { player.videoReady.first { it } } ?: return@launch
            // audio=1 needs the track list to reach at least 2 entries within 5 s; otherwise audio
            // is left alone.
            if (audio >= 0) {
                // Espera corta a que el catálogo tenga la pista pedida.
                withTimeoutOrNull(5_000) { player.audioTracks.first { it.size > audio } }
                    ?.let { player.selectAudioTrack(audio) }
            }
            // Subtitles get a longer 20 s wait for the list to contain the index.
            if (subtitle >= 0) {
                // Solo si la lista llega a tener la pista pedida; si no, no se toca la selección.
                val subs = withTimeoutOrNull(20_000) { player.subtitleTracks.first { it.size > subtitle } }
                if (subs != null) player.selectSubtitleTrack(subtitle)
            }
        }
    }

    private fun control(req: JSONObject): Pair<Int, JSONObject> {
        val value = req.optDouble("value", 0.0)
        // Commands run later on the main dispatcher, so the 200 is returned before they execute,
        // and an unknown cmd is silently ignored. value defaults to 0.0, and seek truncates it, so
        // 1234.9 becomes 1234.
        scope.launch(Dispatchers.Main) {
            when (req.optString("cmd")) {
                "pause" -> { paused = true; player.pause() }
                "resume" -> { paused = false; player.resume() }
                "seek" -> player.seekTo(value.toLong())
                "volume" -> player.setVolume(value.toFloat())
                // "stop": aquí solo se pausa.
                "stop" -> { paused = true; player.pause() }
            }
        }
        return 200 to JSONObject().put("", true)
    }

    // ── utilidades de E/S ────────────────────────────────────────────────
    private fun readLine(input: InputStream): String? {
        // Maps each byte straight to a char and strips a trailing CR. It returns null at end of
        // stream with nothing read, or once a line exceeds 8192 chars, which makes serve stop.
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            if (sb.length > 8192) return null
            sb.append(b.toChar())
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked; if the stream ends early, the
     * returned array is shorter than n.
     */
    private fun readFully(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val read = input.read(buf, off, n - off)
            if (read < 0) break
            off += read
        }
        return buf.copyOf(off)
    }

    companion object {
        /**
         * Preferred port only; start() falls back to an ephemeral port if binding it fails.
         */
        const val PORT = 47801
        const val APP_ID = "epictv"
        const val SSDP_GROUP = ""
        const val ST = "urn:epictv-app:service:receiver:1"
        const val NSD_TYPE = "_epictv._tcp."
        private const val TAG = "EpicReceiver"

        /** Última orden remota recibida; `null` si no hay ninguna. */
        val requests = MutableStateFlow<RemotePlay?>(null)

        /**
         * Punto de inicio remoto (VOD) pendiente, junto a su clave de reanudación. Se siembra
         * en [play] y se consume con [takeVodStart]. `null` → sin override.
         */
        @Volatile private var vodStart: Pair<String, Long>? = null

        /**
         * Devuelve (y consume) el tiempo de inicio pedido para [resumeKey] (el `programId`, o
         * el `seriesId` si no hay), o `null` si no hay uno para esa clave.
         */
        fun takeVodStart(resumeKey: String): Long? {
            // Consumed only on a key match. With a pending ("p7", 120000), takeVodStart("p7")
            // returns 120000 and the next call returns null, while takeVodStart("s1") returns null
            // and leaves the value pending.
            val pending = vodStart ?: return null
            if (pending.first != resumeKey) return null
            vodStart = null
            return pending.second
        }
    }
}
