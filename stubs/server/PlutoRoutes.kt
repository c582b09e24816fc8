// Stand-in of Pluto TV's session start and stitcher for PlutoStreamRepository (setting pluto_endpoint =
// <base>/pluto): GET /pluto/v4/start?clientID=.. opens a session {sessionToken, stitcherParams, refreshInSec,
// servers{stitcher, channels}}; GET /pluto/v2/stitch/hls/channel/<id>/master.m3u8 answers, for a channel of
// stubs/data/pluto/channels.json and the session's Bearer token and params, a master playlist of the test stream.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object PlutoRoutes {
    private val sessions = ConcurrentHashMap<String, String>()

    fun register(server: HttpServer) {
        server.createContext("/pluto/") { ex ->
            val path = ex.requestURI.path
            val channels = JSONArray(File(StandInServer.dataDir, "pluto/channels.json").readText())
            if (path == "/pluto/v4/start") {
                val client = ex.query()["clientID"] ?: return@createContext ex.reply(400, """{"error":"clientID"}""")
                val token = UUID.randomUUID().toString().also { sessions[it] = "sid=$client" }
                return@createContext ex.reply(200, JSONObject().put("sessionToken", token).put("stitcherParams", sessions[token])
                    .put("refreshInSec", 3600).put("servers", JSONObject().put("stitcher", "${ex.origin}/pluto").put("channels", ex.origin)).toString())
            }
            val id = Regex("/pluto/v2/stitch/hls/channel/([^/]+)/master.m3u8").matchEntire(path)?.groupValues?.get(1)
            val params = sessions[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            when {
                id == null || (0 until channels.length()).none { channels.getString(it) == id } -> ex.reply(404, "")
                params == null || params != ex.requestURI.rawQuery -> ex.reply(403, """{"error":"session"}""")
                else -> ex.reply(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=120000,RESOLUTION=160x90\n${ex.origin}/hls/index.m3u8\n",
                    "application/vnd.apple.mpegurl")
            }
        }
    }
}
