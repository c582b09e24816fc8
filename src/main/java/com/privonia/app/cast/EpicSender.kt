/*
 * Finds EpicTV receivers on the local network and controls them over HTTP. discover runs SSDP
 * multicast and mDNS discovery at the same time, and both write base URLs into one shared
 * concurrent set. After a fixed window, names keeps only the bases whose /info reply identifies an
 * EpicTV receiver. play, control and status send or read JSON through post and get, which block on
 * HttpURLConnection, so the suspend callers move to Dispatchers.IO. names blocks too and does not
 * switch dispatcher itself.
 */
package com.privonia.app.cast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Cliente del lado EMISOR: descubre receptores EpicTV de la red (SSDP multicast
 * + mDNS, en paralelo) y los controla por HTTP.
 */
object EpicSender {
    private const val TAG = "EpicSender"

    /**
     * Busca receptores y devuelve base HTTP (`http://ip:puerto`) → nombre.
     * Suma las bases `extra` que el llamador ya conoce.
     */
    suspend fun discover(
        context: Context,
        windowMs: Long = 3500,
        extra: Collection<String> = emptyList(),
    ): Map<String, String> = withContext(Dispatchers.IO) {
        // The set is concurrent because ssdp and nsd add to it from different IO threads. The same
        // base found by both methods is stored once.
        val raw = ConcurrentHashMap.newKeySet<String>()
        launch(Dispatchers.IO) { ssdp(context, windowMs, raw) }
        launch { nsd(context, windowMs, raw) }
        // The children are not cancelled here. withContext still waits for them before it returns,
        // but names only sees what had arrived when `raw + extra` took its snapshot.
        delay(windowMs + 200)   // margen para que las respuestas lleguen al socket
        val bases = raw + extra
        names(bases)
    }

    /** base → nombre, solo las que responden como EpicTV de verdad. */
    fun names(bases: Collection<String>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (base in bases.distinct()) {
            runCatching {
                // Each base has a 2000 ms limit. A refused connection, a timeout or a reply that
                // is not JSON is logged, and that base is dropped.
                val j = JSONObject(get("$base/info", 2000))
                // Only replies with app == "epictv" are kept. The name falls back to "EpicTV" when
                // the reply has none.
                if (j.optString("app") == "epictv") out[base] = j.optString("name", "EpicTV")
            }.onFailure { Log.i(TAG, "info $base: $it") }
        }
        return out
    }

    internal fun ssdp(context: Context, windowMs: Long, out: MutableSet<String>) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The lock lets Wi-Fi deliver multicast replies to the app. Because it is not
        // reference-counted, the single release in finally undoes the acquire.
        val lock = wifi.createMulticastLock("epictv-sender")
        lock.setReferenceCounted(false)
        try {
            lock.acquire()
            DatagramSocket().use { sock ->
                sock.soTimeout = 400
                val msg = ("M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 1\r\n" +
                    "ST: urn:epictv-app:service:receiver:1\r\n\r\n").toByteArray()
                val dst = InetAddress.getByName("239.255.255.250")
                val buf = ByteArray(2048)
                val end = System.currentTimeMillis() + windowMs
                var sent = 0
                while (System.currentTimeMillis() < end) {
                    // The search is sent only in the first three iterations. When nothing arrives,
                    // those sends end up about 400 ms apart.
                    if (sent < 3) {   // reenvío: UDP no garantiza la entrega
                        runCatching { sock.send(DatagramPacket(msg, msg.size, dst, 1900)) }
                        sent++
                    }
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val text = String(pkt.data, 0, pkt.length)
                        if (!text.contains("urn:epictv-app:service:receiver:1")) continue
                        val loc = text.lineSequence()
                            .firstOrNull { it.startsWith("location:", true) }
                            ?.substringAfter(':')?.trim() ?: continue
                        val url = runCatching { URL(loc) }.getOrNull() ?: continue
                        out.add("http://${url.host}:${url.port}")
                    } catch (_: SocketTimeoutException) { /* siguiente ronda */ }
                }
            }
        } catch (e: Exception) {
            // Any other exception ends SSDP early. Bases already added stay in the set.
            Log.w(TAG, "SSDP", e)
        } finally {
            runCatching { lock.release() }
        }
    }

    internal suspend fun nsd(context: Context, windowMs: Long, out: MutableSet<String>) {
        // Without an NSD service, this returns and adds nothing.
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        // An unlimited channel means trySend from the callback never fails for lack of capacity.
        val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onServiceFound(info: NsdServiceInfo) { found.trySend(info) }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) { Log.i(TAG, "mDNS no arrancó $code") }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
        }
        // If starting discovery throws, this returns. An asynchronous start failure is only
        // logged, and the loop then waits out the window.
        if (runCatching { nsd.discoverServices("_epictv._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }.isFailure) return
        try {
            // The channel is never closed, so the loop ends only when the window times out.
            withTimeoutOrNull(windowMs) {
                for (svc in found) {
                    // Services are resolved one at a time, and each can take up to 2 s of the same
                    // window.
                    val r = resolve(nsd, svc) ?: continue
                    @Suppress("DEPRECATION")
                    val addr = r.host?.hostAddress ?: continue
                    // Addresses containing ':' are IPv6, and they are skipped.
                    if (':' !in addr) out.add("http://$addr:${r.port}")   // IPv4
                }
            }
        } finally {
            // Running in finally stops discovery on timeout and on cancellation as well.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    internal suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): NsdServiceInfo? {
        // Capacity 1 lets the single callback deliver its result before anyone is receiving.
        val ch = Channel<NsdServiceInfo?>(1)
        val ok = runCatching {
            @Suppress("DEPRECATION")
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, code: Int) { ch.trySend(null) }
                override fun onServiceResolved(i: NsdServiceInfo) { ch.trySend(i) }
            })
        }.isSuccess
        if (!ok) return null
        // Returns null on a resolve failure, or if no callback arrives within 2 s.
        return withTimeoutOrNull(2000) { ch.receive() }
    }

    /** Manda el reparto a un receptor. `body` = el JSON del pedido (/play). */
    suspend fun play(base: String, body: JSONObject): String? = withContext(Dispatchers.IO) {
        // Returns null on success and an error text otherwise. {"ok":false,"error":"busy"} gives
        // "busy", a missing error gives "?", and a network or parse failure gives the exception
        // message.
        runCatching { JSONObject(post("$base/play", body)) }
            .map { if (it.optBoolean("ok")) null else it.optString("error", "?") }
            .getOrElse { it.message ?: "?" }
    }

    suspend fun control(base: String, cmd: String, value: Number = 0): Result<String> =
        withContext(Dispatchers.IO) {
            // On success, the result holds the raw response body.
            runCatching { post("$base/control", JSONObject().put("cmd", cmd).put("value", value)) }
                .onFailure { Log.i(TAG, "control $cmd: $it") }
        }

    /** Pausa el vídeo en la tele. */
    suspend fun pause(base: String) {
        control(base, "pause")
    }

    /** Reanuda el vídeo en la tele. */
    suspend fun resume(base: String) {
        control(base, "resume")
    }

    /** Salta a una posición en la tele. */
    suspend fun seek(base: String, positionMs: Long) {
        // Every seek waits 400 ms before its command is sent.
        delay(400)
        control(base, "seek", positionMs)
    }

    /** Ajusta el volumen del vídeo en la tele. */
    suspend fun volume(base: String, value: Float) {
        // Every volume change waits 250 ms before its command is sent.
        delay(250)
        control(base, "volume", value)
    }

    /** Detiene el vídeo en la tele. */
    suspend fun stop(base: String) = control(base, "stop")

    /** Estado de `/status`; también se lee como JSON. */
    class Status(json: String) : JSONObject(json) {
        // optLong gives 0 when the field is missing.
        val positionMs: Long get() = optLong("positionMs")
        val durationMs: Long get() = optLong("durationMs")
    }

    suspend fun status(base: String): Status? = withContext(Dispatchers.IO) {
        // Any network or parse failure becomes null.
        runCatching { Status(get("$base/status", 3000)) }.getOrNull()
    }

    internal fun get(url: String, timeoutMs: Int): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            // For a non-2xx status, reading inputStream throws, so get fails instead of returning
            // an error body.
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    internal fun post(url: String, body: JSONObject): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 4000
            c.readTimeout = 8000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            // Unlike get, post returns the error body for non-2xx statuses. If there is no error
            // stream it returns "", which play then fails to parse as JSON.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            return stream?.bufferedReader()?.readText() ?: ""
        } finally { c.disconnect() }
    }
}
