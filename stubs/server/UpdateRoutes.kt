// Stand-in for the update service that AppUpdater calls: GET /update describes the release of
// stubs/data/update/release.properties, with the address of its package; GET /update/files/<name>
// serves that file from the same folder. Tests point the app at it with xt_settings
// "update_endpoint" = <baseUrl>/update.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.Properties

fun HttpServer.updateRoutes() {
    val dir = File(StandInServer.dataDir, "update")
    createContext("/update") { ex ->
        val path = ex.requestURI.path
        if (path == "/update") {
            val p = Properties().apply { File(dir, "release.properties").reader().use { load(it) } }
            val file = File(dir, p.getProperty("file"))
            fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
            ex.reply(200, """{"version_code":${p.getProperty("version_code").toLong()},""" +
                """"version_name":${q(p.getProperty("version_name"))},"notes":${q(p.getProperty("notes", ""))},""" +
                """"mandatory":${p.getProperty("mandatory").toBoolean()},"size":${file.length()},""" +
                """"url":${q("http://${ex.requestHeaders.getFirst("Host")}/update/files/${file.name}")}}""")
            return@createContext
        }
        val file = File(dir, path.removePrefix("/update/files/"))
        if (!path.startsWith("/update/files/") || file.parentFile != dir || !file.isFile || file.name.endsWith(".properties")) {
            ex.reply(404, """{"error":"not found"}""")
            return@createContext
        }
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}
