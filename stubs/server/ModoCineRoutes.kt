// Stand-in of ModoCine for ModoCineSource (setting modocine_endpoint = <base>/modocine; the site and its player
// share it), answering from stubs/data/modocine/titles.json (TMDB-style entries, "seasons": episodes per season for
// a series): GET /modocine/ajax?action=tmdb_live_search&query= lists the entries whose title holds the query
// (accents and case aside); the player page GET /modocine/f/movie/<id> or /modocine/f/tv/<id>/<s>/<e> links the
// playlist https://unlimplay.com/cps.php?id=&s=&e=&f=index.m3u8 of a title or episode that exists (as the player writes its
// links); GET /modocine/cps.php answers it with the HLS test stream. Anything else answers 404.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ModoCineRoutes {
    fun register(server: HttpServer) {
        server.createContext("/modocine/") { ex ->
            val titles = JSONArray(File(StandInServer.dataDir, "modocine/titles.json").readText()).objects()
            // A film by its id, or an episode <s>/<e> that the series' season holds.
            fun exists(type: String, id: String?, s: String?, e: String?) = titles.any { t ->
                t.optString("media_type") == type && t.optInt("id").toString() == id &&
                    (type == "movie" || (e?.toIntOrNull() ?: 0) in 1..(t.optJSONObject("seasons")?.optInt(s ?: "") ?: 0))
            }
            val q = ex.query()
            val path = ex.requestURI.path.removePrefix("/modocine/").split('/')
            when {
                path == listOf("ajax") && q["action"] == "tmdb_live_search" -> {
                    val query = fold(q["query"] ?: "")
                    ex.reply(200, JSONObject().put("data", JSONArray(titles.filter { query.isNotEmpty() && fold(it.optString("title", it.optString("name"))).contains(query) })).toString())
                }
                path[0] == "f" && exists(path.getOrElse(1) { "" }, path.getOrNull(2), path.getOrNull(3), path.getOrNull(4)) -> {
                    // The link names its playlist (index.m3u8): the app plays a loopback URL without one as a TS file.
                    val link = "https://unlimplay.com/cps.php?id=${path[2]}" + (if (path[1] == "tv") "&amp;s=${path[3]}&amp;e=${path[4]}" else "") + "&amp;f=index.m3u8"
                    ex.reply(200, "<html><body><div data-src=\"$link\"></div></body></html>", "text/html")
                }
                path == listOf("cps.php") && exists(if (q["s"] == null) "movie" else "tv", q["id"], q["s"], q["e"]) -> ex.sendPlaylist()
                else -> ex.reply(404, "")
            }
        }
    }
}
