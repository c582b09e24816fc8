// Stand-in for the tops service of PlatformTops: GET /tops?region=<code> answers {"providers":[...]} with the
// region's "Top en <platform>" lists from stubs/data/tops/tops.json (none for an unknown region).
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class TopsRoutes(private val dataDir: File) {
    fun register(server: HttpServer) {
        server.createContext("/tops") { ex ->
            val regions = Json.parseToJsonElement(File(dataDir, "tops/tops.json").readText()).jsonObject
            val providers = regions[ex.query()["region"].orEmpty().uppercase()] ?: JsonArray(emptyList())
            ex.reply(200, JsonObject(mapOf("providers" to providers)).toString())
        }
    }
}
