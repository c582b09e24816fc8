// Stand-in of the stream hosts' media: the short HLS test stream of stubs/data/hls (made once with Debian's
// ffmpeg: 160x90 H.264 + AAC, two 2 s TS segments; multi.m3u8 carries two audio languages, eng and spa, muxed
// in the same TS, its two segments listed ten times over as a 40 s title, so that a VOD player has room to seek)
// that every stream route below hands out, and the external subtitles server
// (GET /subs/available?imdb=&langs=a,b -> {lang: bool}, GET /subs/file?imdb=&lang= -> SRT) of stubs/data/subs.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

object HlsRoutes {
    fun register(server: HttpServer) {
        server.createContext("/hls/") { ex -> ex.sendFile(File(StandInServer.dataDir, "hls/" + ex.requestURI.path.substringAfterLast('/'))) }
        server.createContext("/subs/") { ex ->
            val q = ex.query()
            val have = JSONObject(File(StandInServer.dataDir, "subs/available.json").readText()).optJSONObject(q["imdb"] ?: "")
            when (ex.requestURI.path) {
                "/subs/available" -> ex.reply(200, JSONObject().apply {
                    (q["langs"] ?: "").split(',').filter { it.isNotEmpty() }.forEach { put(it, have?.has(it) == true) }
                }.toString())
                "/subs/file" -> have?.optString(q["lang"] ?: "")?.takeIf { it.isNotEmpty() }
                    ?.let { ex.sendFile(File(StandInServer.dataDir, "subs/$it")) } ?: ex.reply(404, "")
                else -> ex.reply(404, "")
            }
        }
    }
}

/** Scheme and host the client reached this server at. */
val HttpExchange.origin: String get() = "http://" + requestHeaders.getFirst("Host")

/** The test stream's playlist [name] with absolute segment URLs, so that any route can hand it out. */
fun HttpExchange.sendPlaylist(name: String = "index.m3u8") = reply(200,
    File(StandInServer.dataDir, "hls/$name").readLines().joinToString("\n") { if (it.endsWith(".ts")) "$origin/hls/$it" else it },
    "application/vnd.apple.mpegurl")

fun HttpExchange.sendFile(file: File) {
    if (!file.isFile) return reply(404, "")
    responseHeaders.set("Content-Type", when (file.extension) { "m3u8" -> "application/vnd.apple.mpegurl"; "ts" -> "video/mp2t"; else -> "text/plain; charset=utf-8" })
    sendResponseHeaders(200, file.length())
    responseBody.use { file.inputStream().copyTo(it) }
}
