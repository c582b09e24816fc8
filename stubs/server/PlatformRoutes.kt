// Stand-in for the platform index of PlatformIndex: GET /platforms[?have=<generatedAt>] serves
// stubs/data/platforms/index.json, or {"unchanged":true} when the caller already has that generatedAt.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PlatformRoutes(private val dataDir: File) {
    fun register(server: HttpServer) {
        server.createContext("/platforms") { ex ->
            val text = File(dataDir, "platforms/index.json").readText()
            val generatedAt = Json.parseToJsonElement(text).jsonObject["generatedAt"]!!.jsonPrimitive.content
            if (ex.query()["have"] == generatedAt) ex.reply(200, """{"generatedAt":"$generatedAt","unchanged":true}""")
            else ex.reply(200, text)
        }
    }
}
