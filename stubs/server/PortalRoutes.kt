// Stand-in for the SLB portal behind SlbApi: sessions, VOD columns, filters, paging, search, item data and
// recommendations, all worked out from its own small catalog (stubs/data/portal/catalog.json).
// Every call is POST /portal/<method> with JSON parameters; all but renewSession need "Authorization: Bearer <token>".
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PortalRoutes(dataDir: File) {
    private val catalog = Json.parseToJsonElement(File(dataDir, "portal/catalog.json").readText()).jsonObject
    private val assets = catalog["assets"]!!.jsonArray.map { it.jsonObject }
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    fun register(server: HttpServer) {
        server.createContext("/portal/") { ex ->
            runCatching { handle(ex) }.onFailure { ex.reply(500, """{"returnCode":"500","error":"$it"}""") }
        }
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestURI.path.removePrefix("/portal/")
        val p = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
        if (method == "renewSession") {
            val sn = p.str("sn")
            val token = UUID.randomUUID().toString().takeIf { sn.isNotEmpty() }?.also { tokens.add(it) }
            return ex.reply(200, obj("returnCode" to JsonPrimitive(if (token != null) "0" else "1"), "token" to JsonPrimitive(token.orEmpty())).toString())
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return ex.reply(401, """{"returnCode":"401"}""")
        val body = when (method) {
            "filterByContent" -> {
                val genre = fold(p.str("genre")); val year = p.str("year"); val country = fold(p.str("country"))
                val hits = inColumn(p.int("columnId")).filter { a ->
                    (genre.isEmpty() || a.str("tags").split(",").any { fold(it) == genre }) &&
                        (year.isEmpty() || a.str("releaseTime").take(4) == year) &&
                        (country.isEmpty() || a.str("originalCountry").split(",").any { fold(it) == country })
                }
                obj("assetList" to page(hits, p), "totalSize" to JsonPrimitive(hits.size))
            }
            "filterGenre" -> {
                val open = assets.filter { it.str("restricted") != "1" }
                fun options(values: List<String>) = JsonArray(values.filter { it.isNotBlank() }.distinct()
                    .map { obj("key" to JsonPrimitive(it), "value" to JsonPrimitive(it)) })
                obj("tags" to options(open.flatMap { it.str("tags").split(",") }.sorted()),
                    "originalCountry" to options(open.flatMap { it.str("originalCountry").split(",") }.sorted()),
                    "year" to options(open.map { it.str("releaseTime").take(4) }.sortedDescending()))
            }
            "getColumnContents" -> {
                val id = p.int("columnId")
                val columns = catalog["columns"]!!.jsonArray.map { it.jsonObject }
                val list = if (id == 0) columns else columns.firstOrNull { it.int("id") == id }?.get("children")?.jsonArray.orEmpty().map { it.jsonObject }
                obj("returnCode" to JsonPrimitive("0"), "childColumnList" to JsonArray(list.map { c -> JsonObject(c - "children") }))
            }
            "getShelveData" -> {
                val hits = inColumn(p.int("categoryId"))
                obj("assetList" to page(hits, p), "assetListTotalSize" to JsonPrimitive(hits.size))
            }
            "getItemData" -> assets.firstOrNull { it.str("contentId") == p.str("contentId") }
                ?.let { obj("returnCode" to JsonPrimitive("0"), "assetData" to render(it, full = true)) }
                ?: obj("returnCode" to JsonPrimitive("404"))
            "getNextColumns" -> {
                val rows = catalog["curated"]!!.jsonObject[p.str("groupId")]?.jsonArray.orEmpty().map { it.jsonObject }
                obj("recommendList" to JsonArray(rows.drop((p.int("pageNum") - 1) * p.int("pageSize")).take(p.int("pageSize")).map { r ->
                    obj("name" to r["name"]!!, "assetList" to JsonArray(r["contentIds"]!!.jsonArray.mapNotNull { id ->
                        assets.firstOrNull { it.str("contentId") == id.jsonPrimitive.content }?.let { render(it) } }))
                }))
            }
            "getRecommends" -> obj("recommendList" to JsonArray(p["groupIds"]!!.jsonArray.mapNotNull { g ->
                catalog["recommends"]!!.jsonObject[g.jsonPrimitive.content]?.jsonArray?.let { ids ->
                    obj("contentList" to JsonArray(ids.map { obj("contentId" to it) }))
                }
            }))
            "searchByName" -> {
                // Like the portal's collation: accents and case do not count.
                val q = fold(p.str("name").trim())
                val hits = if (q.isEmpty()) emptyList() else inColumn(p.str("columnId").toInt())
                    .filter { fold(it.str("name")).contains(q) || fold(it.str("alias")).contains(q) }
                obj("searchItemList" to buildJsonArray { add(obj("itemList" to page(hits, p))) }, "totalSize" to JsonPrimitive(hits.size))
            }
            else -> return ex.reply(404, """{"returnCode":"404"}""")
        }
        ex.reply(200, body.toString())
    }

    /** The column's titles, newest update first. */
    private fun inColumn(id: Int) = assets.filter { a -> a["columns"]!!.jsonArray.any { it.jsonPrimitive.intOrNull == id } }
        .sortedByDescending { it.str("updateTime") }

    private fun page(list: List<JsonObject>, p: JsonObject): JsonArray {
        val size = p.int("pageSize").coerceAtLeast(1)
        return JsonArray(list.drop((p.int("pageNum").coerceAtLeast(1) - 1) * size).take(size).map { render(it) })
    }

    /** The asset as the portal sends it; with [full], the seasons of its series and its episodes too. */
    private fun render(a: JsonObject, full: Boolean = false): JsonObject = buildJsonObject {
        a.forEach { (k, v) -> if (k !in setOf("columns", "poster", "series", "simpleProgramList")) put(k, v) }
        a.str("poster").takeIf { it.isNotEmpty() }?.let { url ->
            put("posterList", buildJsonArray {
                add(obj("fileUrl" to JsonPrimitive(url), "fileType" to JsonPrimitive("poster")))
                add(obj("fileUrl" to JsonPrimitive(url.replace("/p/", "/s/")), "fileType" to JsonPrimitive("stage")))
            })
        }
        if (!full) return@buildJsonObject
        a["simpleProgramList"]?.let { put("simpleProgramList", it) }
        val series = a.str("series")
        if (series.isNotEmpty()) put("sameSeasonSeriesList", JsonArray(assets.filter { it.str("series") == series }.map {
            obj("contentId" to it["contentId"]!!, "seasonNumber" to it["seasonNumber"]!!)
        }))
    }

    private fun obj(vararg pairs: Pair<String, JsonElement>) = JsonObject(mapOf(*pairs))
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    private fun JsonObject.int(k: String) = str(k).toIntOrNull() ?: 0
}
