// Stand-in of FilmApp's API for FilmAppResolver (setting filmapp_api_endpoint = <base>/filmapp): GET
// /filmapp/v1/stream?type=<m|s>&id=<id> answers {"url"} (the HLS test stream) for a title that
// stubs/data/filmapp/streams.json lists under its type, and 404 for any other.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

object FilmAppRoutes {
    fun register(server: HttpServer) {
        server.createContext("/filmapp/v1/stream") { ex ->
            val q = ex.query()
            val ids = JSONObject(File(StandInServer.dataDir, "filmapp/streams.json").readText()).optJSONArray(q["type"] ?: "")
            if (ids == null || (0 until ids.length()).none { ids.getString(it) == q["id"] }) ex.reply(404, """{"error":"not found"}""")
            else ex.reply(200, JSONObject().put("url", "${ex.origin}/hls/index.m3u8").toString())
        }
    }
}
