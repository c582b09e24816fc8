// Stand-in server: a small working replacement, on loopback, for the outside services that the app
// calls and that can't be had here. One program; each outside service is a group of routes in a file
// of its own beside this one, serving data files of its own from stubs/data.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StandInServer {
    /** Folder of the data files (the project's stubs/data when run from the project root). */
    val dataDir = File(System.getProperty("standin.data", "stubs/data"))

    /** Starts every route group on 127.0.0.1:[port] (0 = a free port). */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool()
        EpgRoutes.register(server); PlutoGuideRoutes.register(server); LogRoutes.register(server)
        listOf(PortalRoutes(dataDir)::register, SeedRoutes(dataDir)::register, PlatformRoutes(dataDir)::register, TopsRoutes(dataDir)::register).forEach { it(server) }
        server.accountRoutes(); server.updateRoutes()
        DlnaRendererRoutes.register(server)
        listOf(HlsRoutes::register, PlutoRoutes::register, UltraRoutes::register, RusiaRoutes::register, FutbolRoutes::register, RangerRoutes::register, PocketRoutes::register,
            LaMovieRoutes::register, FilmAppRoutes::register, ModoCineRoutes::register).forEach { it(server) }
        server.start()
        return server
    }

    @JvmStatic fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8790)
        println("stand-in server on http://127.0.0.1:${server.address.port}")
    }
}

/** Base URL of a started server. */
val HttpServer.baseUrl: String get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.reply(code: Int, body: String, type: String = "application/json; charset=utf-8") {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** Query parameters of the request, decoded. */
fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split('&').filter { '=' in it }
    .associate { p -> p.substringBefore('=').let { java.net.URLDecoder.decode(it, "UTF-8") } to java.net.URLDecoder.decode(p.substringAfter('='), "UTF-8") }

/** The array's objects, in order. */
fun org.json.JSONArray.objects(): List<org.json.JSONObject> = (0 until length()).map { getJSONObject(it) }

/** [s] as the services compare names: accents and case do not count. */
fun fold(s: String) = java.text.Normalizer.normalize(s.trim(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()
