// Stand-in of the TV guide service (EpgRepository's api.streaming.example/epg): GET /epg builds the guide
// of today and tomorrow (UTC) from the daily schedule in stubs/data/epg/guide.json
// ({"<channel name>": [[startMinute, endMinute, "title"], …]}), in the form the app reads:
// {"keys": {"<name, lowercase>": index}, "channels": [[[startSec, endSec, title], …], …]}.
package standin

import com.sun.net.httpserver.HttpServer
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object EpgRoutes {
    /** Guide downloads served. */
    val requests = AtomicInteger()

    fun register(server: HttpServer) {
        server.createContext("/epg") { ex ->
            requests.incrementAndGet()
            val schedule = JSONObject(StandInServer.dataDir.resolve("epg/guide.json").readText())
            val day0 = System.currentTimeMillis() / 1000 / 86_400 * 86_400
            val keys = JSONObject()
            val channels = JSONArray()
            for (name in schedule.keys()) {
                val day = schedule.getJSONArray(name)
                val programs = JSONArray()
                for (d in 0..1) for (i in 0 until day.length()) {
                    val p = day.getJSONArray(i)
                    val base = day0 + d * 86_400L
                    programs.put(JSONArray().put(base + p.getLong(0) * 60).put(base + p.getLong(1) * 60).put(p.getString(2)))
                }
                keys.put(name.trim().lowercase(), channels.length())
                channels.put(programs)
            }
            ex.reply(200, JSONObject().put("keys", keys).put("channels", channels).toString())
        }
    }
}
