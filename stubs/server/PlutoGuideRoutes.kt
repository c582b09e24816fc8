// Stand-in of Pluto TV's guide (PlutoEpgRepository's {channels server}/v2/guide/timelines): each channel of
// stubs/data/plutoguide/timelines.json loops its programs ({"title", "minutes", "episode"?}) from 00:00 UTC;
// GET /v2/guide/timelines?start=<ISO>&duration=<min>&channelIds=<a,b> answers the programs of the asked
// channels that overlap that window, with a Bearer token required.
package standin

import com.sun.net.httpserver.HttpServer
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object PlutoGuideRoutes {
    fun register(server: HttpServer) {
        server.createContext("/v2/guide/timelines") { ex ->
            if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
                ex.reply(401, """{"error":"token"}"""); return@createContext
            }
            val q = ex.query()
            val from = Instant.parse(q["start"] ?: "").toEpochMilli()
            val to = from + (q["duration"]?.toLong() ?: 240) * 60_000
            val loops = JSONObject(StandInServer.dataDir.resolve("plutoguide/timelines.json").readText())
            val data = JSONArray()
            for (id in (q["channelIds"] ?: "").split(',').filter { loops.has(it) }) {
                val programs = loops.getJSONArray(id)
                val timelines = JSONArray()
                var t = from / 86_400_000 * 86_400_000
                var i = 0
                while (t < to) {
                    val p = programs.getJSONObject(i++ % programs.length())
                    val end = t + p.getLong("minutes") * 60_000
                    if (end > from) timelines.put(JSONObject().put("title", p.getString("title"))
                        .put("start", Instant.ofEpochMilli(t).toString()).put("stop", Instant.ofEpochMilli(end).toString())
                        .put("episode", p.optJSONObject("episode")))
                    t = end
                }
                data.put(JSONObject().put("channelId", id).put("timelines", timelines))
            }
            ex.reply(200, JSONObject().put("data", data).toString())
        }
    }
}
