// Stand-in for the seed-sync hosts of LaMovieSeedSync and PocketSeedSync: GET /seed/<name>.json serves
// stubs/data/seeds/<name>.json with an ETag of its content, and answers 304 to a matching If-None-Match.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest

class SeedRoutes(private val dataDir: File) {
    fun register(server: HttpServer) {
        server.createContext("/seed/") { ex ->
            val file = File(dataDir, "seeds/" + ex.requestURI.path.substringAfterLast('/'))
            if (!file.isFile) return@createContext ex.reply(404, "")
            val bytes = file.readBytes()
            val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }.take(16) + "\""
            ex.responseHeaders.set("ETag", etag)
            if (ex.requestHeaders.getFirst("If-None-Match") == etag) ex.reply(304, "") else ex.reply(200, bytes.decodeToString())
        }
    }
}
