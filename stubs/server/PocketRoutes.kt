// Stand-in of PocketPlay (PocketStreamRepository; setting pocket_api_endpoint = <base>/pocket): POST /pocket/api/serie
// (form serie=<key>, header x-api-key) lists a series' seasons from stubs/data/pocket/series.json; the embed pages
// /pocket/movie-embed/<key> and /pocket/episode-embed/<key>/<s>/<e> link a hoster page /pocket/embed/<id> for a
// title or episode that exists, and the hoster page carries its playlists ("hls2": path) in a P.A.C.K.E.R.-packed
// script, packed here.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import org.json.JSONObject

object PocketRoutes {
    private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    fun register(server: HttpServer) {
        server.createContext("/pocket/") { ex ->
            val series = JSONObject(File(StandInServer.dataDir, "pocket/series.json").readText())
            val path = ex.requestURI.path.removePrefix("/pocket/").split('/')
            fun exists(key: String, s: String?, e: String?): Boolean {
                val title = series.optJSONObject(key) ?: return false
                if (s == null) return title.optBoolean("movie")
                val season = title.optJSONArray("seasons")?.objects()
                    ?.firstOrNull { it.optString("season_number") == s } ?: return false
                return season.getJSONArray("episodes").let { a -> (0 until a.length()).any { a.getJSONObject(it).optString("episode_number") == e } }
            }
            when (path[0]) {
                "api" -> {
                    if (ex.requestHeaders.getFirst("x-api-key").isNullOrEmpty()) return@createContext ex.reply(401, "")
                    val key = URLDecoder.decode(ex.requestBody.readBytes().decodeToString().substringAfter("serie="), "UTF-8")
                    ex.reply(200, JSONObject().put("data", JSONObject().put("seasons", series.optJSONObject(key)?.optJSONArray("seasons"))).toString())
                }
                "movie-embed", "episode-embed" -> if (exists(path[1], path.getOrNull(2), path.getOrNull(3)))
                    ex.reply(200, "<iframe src=\"${ex.origin}/pocket/embed/${path.drop(1).joinToString("-")}\"></iframe>", "text/html")
                    else ex.reply(404, "")
                "embed" -> ex.reply(200, "<script>${pack("""var links={"hls4":"/hls/missing.m3u8","hls2":"/hls/index.m3u8"};player.setup(links);""")}</script>", "text/html")
                else -> ex.reply(404, "")
            }
        }
    }

    /** P.A.C.K.E.R. form of [script]: each word becomes its base-62 index in the word table. */
    fun pack(script: String): String {
        val word = Regex("[A-Za-z0-9]+")
        val words = word.findAll(script).map { it.value }.distinct().toList()
        fun encode(n: Int): String = if (n < 62) DIGITS[n].toString() else encode(n / 62) + DIGITS[n % 62]
        val packed = word.replace(script) { encode(words.indexOf(it.value)) }
        return "eval(function(p,a,c,k,e,d){e=function(c){return c};return p}('$packed',62,${words.size},'${words.joinToString("|")}'.split('|'),0,{}))"
    }
}
