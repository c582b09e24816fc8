// Stand-in of the Rusia channel directory (RusiaSource; setting rusia_endpoint = <base>/rusia):
// GET /rusia/api/channels/<code> answers {"url": <playlist>} for a channel of stubs/data/rusia/channels.json,
// only to requests that carry the source's Referer.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object RusiaRoutes {
    fun register(server: HttpServer) {
        server.createContext("/rusia/api/channels/") { ex ->
            val channels = JSONArray(File(StandInServer.dataDir, "rusia/channels.json").readText())
            val code = ex.requestURI.path.substringAfterLast('/')
            when {
                ex.requestHeaders.getFirst("Referer").isNullOrEmpty() -> ex.reply(403, "")
                (0 until channels.length()).none { channels.getString(it) == code } -> ex.reply(404, "")
                else -> ex.reply(200, JSONObject().put("url", "${ex.origin}/hls/index.m3u8").toString())
            }
        }
    }
}
