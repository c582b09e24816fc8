// Stand-in of a TV: a small UPnP/DLNA MediaRenderer (a plain device stand-in, not a real renderer).
// GET /dmr/description.xml gives its device description (stubs/data/dlna); POST /dmr/control/AVTransport
// and /dmr/control/RenderingControl answer the SOAP actions the app sends (Stop, SetAVTransportURI, Play,
// Pause, Seek, GetPositionInfo, SetVolume). It keeps the state those set, reads the media URI it is
// given as a TV would (counting the bytes), and reports the position as the time spent playing.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

object DlnaRendererRoutes {
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"

    /** The renderer's state; tests read it. */
    class State {
        @Volatile var uri = ""
        @Volatile var metadata = ""
        /** STOPPED, PLAYING, PAUSED_PLAYBACK or NO_MEDIA_PRESENT, as in AVTransport. */
        @Volatile var transport = "NO_MEDIA_PRESENT"
        @Volatile var volume = 50
        /** Bytes of the media read from [uri]. */
        @Volatile var received = 0L
        /** Every action received, in order. */
        val actions: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        internal var playedMs = 0L
        internal var playingSince = 0L
        internal var reader: Thread? = null
        @Volatile internal var media: java.io.Closeable? = null
        val positionMs: Long get() = playedMs + if (playingSince > 0) System.currentTimeMillis() - playingSince else 0
    }

    @Volatile var state = State()
        private set

    /** Forgets every state (a TV switched off and on). */
    fun reset() { stopMedia(state); state = State() }

    fun register(server: HttpServer) {
        server.createContext("/dmr/description.xml") { ex ->
            ex.reply(200, File(StandInServer.dataDir, "dlna/description.xml").readText(), "text/xml; charset=utf-8")
        }
        server.createContext("/dmr/control/") { ex -> control(ex) }
    }

    private fun control(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val (service, action) = (ex.requestHeaders.getFirst("SOAPACTION") ?: "").trim('"').split('#').let {
            it.first() to it.getOrElse(1) { "" }
        }
        fun arg(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
        val s = state
        if (arg("InstanceID") != "0") return fault(ex, 718, "Invalid InstanceID")
        s.actions += action
        val out: String = synchronized(s) {
            when ("$service#$action") {
                "$AVT#SetAVTransportURI" -> {
                    val uri = arg("CurrentURI")?.let(::unescape) ?: return fault(ex, 402, "Invalid Args")
                    stopMedia(s); s.uri = uri; s.metadata = unescape(arg("CurrentURIMetaData") ?: ""); s.transport = "STOPPED"
                    ""
                }
                "$AVT#Play" -> {
                    if (s.uri.isEmpty()) return fault(ex, 701, "Transition not available")
                    if (s.transport != "PLAYING") {
                        if (s.reader == null) s.reader = read(s, s.uri)
                        s.playingSince = System.currentTimeMillis(); s.transport = "PLAYING"
                    }
                    ""
                }
                "$AVT#Pause" -> {
                    if (s.transport != "PLAYING") return fault(ex, 701, "Transition not available")
                    s.playedMs = s.positionMs; s.playingSince = 0; s.transport = "PAUSED_PLAYBACK"
                    ""
                }
                "$AVT#Stop" -> { stopMedia(s); if (s.uri.isNotEmpty()) s.transport = "STOPPED"; "" }
                "$AVT#Seek" -> {
                    val t = arg("Target")?.split(':')?.map { it.toLongOrNull() ?: -1 }
                    if (arg("Unit") != "REL_TIME" || t == null || t.size != 3 || t.any { it < 0 }) return fault(ex, 710, "Seek mode not supported")
                    s.playedMs = (t[0] * 3600 + t[1] * 60 + t[2]) * 1000
                    if (s.playingSince > 0) s.playingSince = System.currentTimeMillis()
                    ""
                }
                "$AVT#GetPositionInfo" -> "<Track>${if (s.uri.isEmpty()) 0 else 1}</Track><TrackDuration>0:00:00</TrackDuration>" +
                    "<TrackURI>${escape(s.uri)}</TrackURI><RelTime>${time(s.positionMs)}</RelTime><AbsTime>${time(s.positionMs)}</AbsTime>"
                "$RC#SetVolume" -> {
                    val v = arg("DesiredVolume")?.toIntOrNull()?.takeIf { it in 0..100 } ?: return fault(ex, 402, "Invalid Args")
                    s.volume = v
                    ""
                }
                else -> return fault(ex, 401, "Invalid Action")
            }
        }
        ex.reply(200, envelope("<u:${action}Response xmlns:u=\"$service\">$out</u:${action}Response>"), "text/xml; charset=utf-8")
    }

    private fun stopMedia(s: State) {
        runCatching { s.media?.close() }; s.media = null; s.reader = null
        s.playedMs = 0; s.playingSince = 0
    }

    /** Reads the media as a TV does, until it ends or is stopped. */
    private fun read(s: State, uri: String) = thread(isDaemon = true, name = "dmr-read") {
        runCatching {
            URL(uri).openStream().use { input ->
                s.media = input
                val buf = ByteArray(65536)
                while (s.media === input) {
                    val n = input.read(buf)
                    if (n < 0) break
                    s.received += n
                }
            }
        }
    }

    private fun time(ms: Long) = "%d:%02d:%02d".format(ms / 3600000, ms / 60000 % 60, ms / 1000 % 60)

    private fun fault(ex: HttpExchange, code: Int, text: String) = ex.reply(500, envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>"), "text/xml; charset=utf-8")

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope " +
        "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
        "<s:Body>$body</s:Body></s:Envelope>"

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
