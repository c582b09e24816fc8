// Stand-in of a Cast v2 device (a plain device stand-in, not a real receiver). It listens where the app's
// CastV2 dials a device: TLS on <host>:8009 (a throw-away self-signed key made with the JDK's keytool) with
// 4-byte length-prefixed CastMessage frames, and HTTP on <host>:8008 for /setup/eureka_info. It answers the
// connection, heartbeat, receiver (GET_STATUS, LAUNCH, SET_VOLUME, STOP) and media (LOAD, PLAY, PAUSE,
// STOP, GET_STATUS) messages that the app sends, keeping the state they set. LOAD reads the HLS playlist
// and its first segment as a TV would; currentTime runs while playing.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class CastDeviceStandIn(val name: String = "Salón", host: String = "127.0.0.1") : AutoCloseable {
    /** URL that LOAD gave, and the bytes read from its playlist and first segment. */
    @Volatile var loaded: String? = null
    @Volatile var received = 0L
    /** IDLE, PLAYING or PAUSED, as in the media namespace. */
    @Volatile var playerState = "IDLE"
    @Volatile var volume = 1.0
    @Volatile var appId: String? = null
    private var playedMs = 0L
    private var playingSince = 0L
    private val addr = InetAddress.getByName(host)
    private val tls = SSLContext.getInstance("TLS").apply {
        val file = File.createTempFile("cast", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "cast",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$name", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", "standin").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "standin".toCharArray()) } }
        init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, "standin".toCharArray()) }.keyManagers, null, null)
    }
    private val server = tls.serverSocketFactory.createServerSocket(8009, 4, addr)
    private val http = HttpServer.create(InetSocketAddress(addr, 8008), 0).apply {
        createContext("/setup/eureka_info") { it.reply(200, JSONObject().put("name", name)
            .put("device_info", JSONObject().put("capabilities", JSONObject().put("display_supported", true))).toString()) }
        start()
    }

    init {
        thread(isDaemon = true, name = "cast-standin") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { s.use { session(it) } } }
            }
        }
    }

    val positionMs: Long get() = playedMs + if (playingSince > 0) System.currentTimeMillis() - playingSince else 0

    private fun session(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = DataOutputStream(s.getOutputStream())
        while (true) {
            val (source, dest, ns, m) = read(input, input.readInt())
            val msg = JSONObject(m)
            val reply = synchronized(this) { answer(ns, msg) } ?: continue
            if (msg.has("requestId")) reply.put("requestId", msg.getInt("requestId"))
            val frame = frame(dest, source, ns, reply.toString())
            synchronized(out) { out.writeInt(frame.size); out.write(frame); out.flush() }
        }
    }

    private fun answer(ns: String, m: JSONObject): JSONObject? = when ("${ns.substringAfterLast('.')}#${m.optString("type")}") {
        "heartbeat#PING" -> JSONObject().put("type", "PONG")
        "receiver#GET_STATUS" -> receiverStatus()
        "receiver#LAUNCH" -> { appId = m.getString("appId"); receiverStatus() }
        "receiver#SET_VOLUME" -> { volume = m.getJSONObject("volume").getDouble("level"); receiverStatus() }
        "receiver#STOP" -> { appId = null; stop(); receiverStatus() }
        "media#LOAD" -> runCatching {
            val url = m.getJSONObject("media").getString("contentId")
            val list = URL(url).readText()
            val first = list.lines().first { it.isNotBlank() && !it.startsWith("#") }
            received = list.length + URL(URL(url), first).readBytes().size.toLong()
            loaded = url; playedMs = 0; playingSince = System.currentTimeMillis(); playerState = "PLAYING"
            mediaStatus()
        }.getOrElse { JSONObject().put("type", "LOAD_FAILED") }
        "media#PLAY" -> { if (playerState == "PAUSED") { playingSince = System.currentTimeMillis(); playerState = "PLAYING" }; mediaStatus() }
        "media#PAUSE" -> { if (playerState == "PLAYING") { playedMs = positionMs; playingSince = 0; playerState = "PAUSED" }; mediaStatus() }
        // no answer: the app sends the receiver STOP and closes right after, and an answer to a closed
        // socket would reset the connection before that STOP is read
        "media#STOP" -> { stop(); null }
        "media#GET_STATUS" -> mediaStatus()
        else -> null
    }

    private fun stop() { playedMs = 0; playingSince = 0; playerState = "IDLE" }

    private fun receiverStatus() = JSONObject().put("type", "RECEIVER_STATUS").put("status", JSONObject()
        .put("applications", JSONArray().apply { appId?.let { put(JSONObject().put("appId", it).put("transportId", "web-1").put("sessionId", "s-1")) } })
        .put("volume", JSONObject().put("level", volume)))

    private fun mediaStatus() = JSONObject().put("type", "MEDIA_STATUS").put("status", JSONArray().put(JSONObject()
        .put("mediaSessionId", 1).put("playerState", playerState).put("currentTime", positionMs / 1000.0)))

    /** CastMessage fields 2 source, 3 destination, 4 namespace, 6 payload (string). */
    private fun read(input: DataInputStream, len: Int): List<String> {
        val b = ByteArray(len).also { input.readFully(it) }
        val f = arrayOf("", "", "", "", "", "", "")
        var i = 0
        fun varint(): Int { var v = 0; var sh = 0; while (true) { val x = b[i++].toInt(); v = v or ((x and 0x7F) shl sh); if (x and 0x80 == 0) return v; sh += 7 } }
        while (i < b.size) {
            val key = varint()
            if (key and 7 == 0) { varint(); continue }
            val n = varint(); f[key ushr 3] = String(b, i, n); i += n
        }
        return listOf(f[2], f[3], f[4], f[6])
    }

    private fun frame(source: String, dest: String, ns: String, payload: String) = ByteArrayOutputStream().apply {
        fun varint(v: Int) { var x = v; while (x >= 0x80) { write((x and 0x7F) or 0x80); x = x ushr 7 }; write(x) }
        fun str(field: Int, s: String) { val b = s.toByteArray(); varint(field shl 3 or 2); varint(b.size); write(b) }
        varint(1 shl 3); varint(0); str(2, source); str(3, dest); str(4, ns); varint(5 shl 3); varint(0); str(6, payload)
    }.toByteArray()

    override fun close() { runCatching { server.close() }; http.stop(0) }
}
