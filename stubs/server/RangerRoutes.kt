// Stand-in of the portal's side of the Ranger engine: POST /portal/fetchEntries (the engine's entry points,
// {entries[{addr, expire}]}, addr = this server's /ranger) and POST /portal/fetchLiveLicense {mediaCode}
// (a channel's licence from stubs/data/ranger/programs.json), beside PortalRoutes' other portal methods and
// like them asking for a Bearer session; and the play URLs that the engine stand-in (stubs/ranger-jni) builds
// on that addr: GET /ranger/live/<name>/index.m3u8 for the channels listed there, and
// /ranger/vod/<contentId>/index.m3u8 for the titles and episodes of the portal's catalog (stubs/data/portal/catalog.json),
// which get the two-language stream.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object RangerRoutes {
    private fun programs() = JSONObject(File(StandInServer.dataDir, "ranger/programs.json").readText())

    /** contentIds that the portal's catalog lists: its titles and their episodes. */
    private fun vodIds(): Set<String> {
        val assets = JSONObject(File(StandInServer.dataDir, "portal/catalog.json").readText()).getJSONArray("assets").objects()
        return assets.flatMap { a -> listOf(a) + (a.optJSONArray("simpleProgramList")?.objects() ?: emptyList()) }.map { it.getString("contentId") }.toSet()
    }

    fun register(server: HttpServer) {
        server.createContext("/portal/fetchEntries") { ex ->
            if (!ex.hasSession()) return@createContext ex.reply(401, """{"returnCode":"401"}""")
            val entry = JSONObject().put("addr", "${ex.origin}/ranger").put("expire", System.currentTimeMillis() / 1000 + 3600)
            ex.reply(200, JSONObject().put("returnCode", "0").put("entries", JSONArray().put(entry)).toString())
        }
        server.createContext("/portal/fetchLiveLicense") { ex ->
            if (!ex.hasSession()) return@createContext ex.reply(401, """{"returnCode":"401"}""")
            val code = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("mediaCode")
            val license = programs().getJSONObject("licenses").optJSONObject(code)
            ex.reply(200, (license?.let { JSONObject().put("returnCode", "0").put("license", it) } ?: JSONObject().put("returnCode", "404")).toString())
        }
        server.createContext("/ranger/") { ex ->
            val (type, name, file) = ex.requestURI.path.removePrefix("/ranger/").split('/').takeIf { it.size == 3 }
                ?: return@createContext ex.reply(404, "")
            val known = if (type == "vod") name in vodIds() else programs().optJSONArray(type)?.let { a -> (0 until a.length()).any { a.getString(it) == name } } == true
            if (!known || file != "index.m3u8") ex.reply(404, "") else ex.sendPlaylist(if (type == "vod") "multi.m3u8" else "index.m3u8")
        }
    }

    private fun HttpExchange.hasSession() = requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") == true
}
