// Stand-in of the fútbol sources (FutbolSource; setting futbol_endpoint = <base>/futbol): the agenda
// (GET /futbol/agenda.json, stubs/data/futbol/agenda.json, in the agenda's JSON:API form) and the resolver pages
// that turn a stream id into its playlist: la18 (/futbol/vivo/canal.php) and streamtp (/futbol/global1.php) with
// playbackURL="…", tvf90 (/futbol/5.php, /futbol/6.php) with a bare .m3u8 URL; each knows only the stream ids
// that stubs/data/futbol/resolvers.json gives it.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

object FutbolRoutes {
    fun register(server: HttpServer) {
        server.createContext("/futbol/") { ex ->
            val resolvers = JSONObject(File(StandInServer.dataDir, "futbol/resolvers.json").readText())
            fun knows(resolver: String) = resolvers.getJSONArray(resolver).let { a -> (0 until a.length()).any { a.getString(it) == ex.query()["stream"] } }
            val playlist = "${ex.origin}/hls/index.m3u8"
            when (ex.requestURI.path) {
                "/futbol/agenda.json" -> ex.sendFile(File(StandInServer.dataDir, "futbol/agenda.json"))
                "/futbol/vivo/canal.php" -> ex.reply(200, if (knows("la18")) "<script>var playbackURL=\"$playlist\";</script>" else "<p>Canal no disponible</p>", "text/html")
                "/futbol/global1.php" -> ex.reply(200, if (knows("streamtp")) "<script>playbackURL = \"$playlist\"</script>" else "<p>offline</p>", "text/html")
                "/futbol/5.php", "/futbol/6.php" -> if (knows("tvf90")) ex.reply(200, "<video src='$playlist'></video>", "text/html") else ex.reply(404, "")
                else -> ex.reply(404, "")
            }
        }
    }
}
