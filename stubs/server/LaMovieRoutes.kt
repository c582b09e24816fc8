// Stand-in of LaMovie's API for LaMovieStreamRepository (setting lamovie_api_endpoint = <base>/lamovie), answering
// from stubs/data/lamovie/posts.json: GET /lamovie/wp-api/v1/sliders?postsPerPage= lists the posts marked
// "slider"; GET /lamovie/wp-api/v1/single/episodes/list?_id=<series>&season=<n> gives a series' season numbers and
// that season's episodes; GET /lamovie/wp-api/v1/player?postId=<id> gives, for a film or an episode, its "LaMovie"
// embed /lamovie/embed/<id>, whose page carries the stream ("file": the HLS test stream) in a P.A.C.K.E.R.-packed
// script. Any other id answers 404.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object LaMovieRoutes {
    fun register(server: HttpServer) {
        server.createContext("/lamovie/") { ex ->
            val posts = JSONObject(File(StandInServer.dataDir, "lamovie/posts.json").readText())
            val q = ex.query()
            // Films and episodes can be played; a series itself has no player.
            val episodes = posts.keySet().mapNotNull { posts.getJSONObject(it).optJSONObject("seasons") }
                .flatMap { s -> s.keySet().flatMap { n -> s.getJSONArray(n).objects() } }
            fun playable(id: String) = posts.optJSONObject(id)?.has("seasons") == false || episodes.any { it.getString("_id") == id }
            fun data(d: JSONObject) = ex.reply(200, JSONObject().put("data", d).toString())
            when (val path = ex.requestURI.path.removePrefix("/lamovie/")) {
                "wp-api/v1/sliders" -> {
                    val slides = posts.keySet().sorted().filter { posts.getJSONObject(it).optBoolean("slider") }.take(q["postsPerPage"]?.toIntOrNull() ?: 10)
                    data(JSONObject().put("posts", JSONArray(slides.map { id -> JSONObject(posts.getJSONObject(id).toString()).put("_id", id) })))
                }
                "wp-api/v1/single/episodes/list" -> {
                    val seasons = posts.optJSONObject(q["_id"] ?: "")?.optJSONObject("seasons") ?: return@createContext ex.reply(404, "{}")
                    data(JSONObject().put("seasons", JSONArray(seasons.keySet().sorted()))
                        .put("posts", seasons.optJSONArray(q["season"] ?: "") ?: JSONArray()))
                }
                "wp-api/v1/player" -> if (playable(q["postId"] ?: "")) data(JSONObject().put("embeds", JSONArray()
                    .put(JSONObject().put("server", "LaMovie").put("url", "${ex.origin}/lamovie/embed/${q["postId"]}"))))
                    else ex.reply(404, "{}")
                else -> if (path.startsWith("embed/") && playable(path.removePrefix("embed/")))
                    ex.reply(200, "<script>${PocketRoutes.pack("""jwplayer("vplayer").setup({sources:[{file:"${ex.origin}/hls/index.m3u8"}]});""")}</script>", "text/html")
                    else ex.reply(404, "")
            }
        }
    }
}
