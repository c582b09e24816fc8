// Stand-in of the Ultra panel (UltraStreamRepository; setting ultra_endpoint = <base>/ultra, in place of the
// panel's fixed address): GET /ultra/live/<user>/<pass>/<stream>.ts checks the account and the stream against
// stubs/data/ultra/panel.json and redirects (302) a known one to the HLS test stream.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

object UltraRoutes {
    fun register(server: HttpServer) {
        server.createContext("/ultra/live/") { ex ->
            val panel = JSONObject(File(StandInServer.dataDir, "ultra/panel.json").readText())
            val (user, pass, file) = ex.requestURI.path.removePrefix("/ultra/live/").split('/').takeIf { it.size == 3 }
                ?: return@createContext ex.reply(404, "")
            val streams = panel.getJSONArray("streams").let { a -> (0 until a.length()).map { a.getString(it) } }
            when {
                panel.getJSONObject("accounts").optString(user) != pass -> ex.reply(401, "")
                file.removeSuffix(".ts") !in streams -> ex.reply(404, "")
                else -> { ex.responseHeaders.set("Location", "/hls/index.m3u8"); ex.sendResponseHeaders(302, -1); ex.close() }
            }
        }
    }
}
