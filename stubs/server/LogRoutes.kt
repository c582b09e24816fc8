// Stand-in of the log service (LogShipper's api.logs.example/logs): POST /logs keeps each JSON report it
// receives and answers its {"id"}; GET /logs lists what it has kept.
package standin

import com.sun.net.httpserver.HttpServer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object LogRoutes {
    /** Reports received, oldest first. */
    val received = CopyOnWriteArrayList<JSONObject>()

    fun register(server: HttpServer) {
        server.createContext("/logs") { ex ->
            if (ex.requestMethod == "GET") {
                ex.reply(200, JSONObject().put("logs", JSONArray(received)).toString()); return@createContext
            }
            val report = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            if (report == null || !report.has("deviceSn")) { ex.reply(400, """{"error":"bad report"}"""); return@createContext }
            received += report
            ex.reply(200, JSONObject().put("id", received.size).toString())
        }
    }
}
