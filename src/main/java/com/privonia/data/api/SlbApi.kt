package com.privonia.data.api

import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del portal SLB: catálogo VOD por columnas, fichas, búsquedas y recomendaciones.
 *
 * Cada llamada es un `POST <portal>/<método>` con sus parámetros en JSON y la sesión del equipo
 * en `Authorization`; la respuesta es un objeto JSON. El portal sale de Ajustes
 * (`xt_settings`/`slb_endpoint`); si no está, la URL por defecto.
 */
object SlbApi {
    private const val DEFAULT_URL = "https://slb.example/portal"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    @Volatile private var appContext: Context? = null
    @Volatile private var androidId = ""
    @Volatile private var token: String? = null

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .dns(DohFallbackDns)
        .build()

    fun setAndroidId(id: String) { androidId = id }

    /** Guarda el contexto y fija el número de serie del equipo (`xt_identity`/`sn`) la primera vez. */
    fun initDeviceIdentity(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences("xt_identity", Context.MODE_PRIVATE)
        if (prefs.getString("sn", null) == null) {
            // El Android ID identifica al equipo; sin él, un id aleatorio que queda guardado.
            val sn = androidId.ifEmpty { UUID.randomUUID().toString().replace("-", "") }.take(16).uppercase()
            prefs.edit().putString("sn", sn).apply()
        }
    }

    private fun sn(): String = appContext?.getSharedPreferences("xt_identity", Context.MODE_PRIVATE)
        ?.getString("sn", null) ?: androidId

    private fun base(): String = appContext?.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        ?.getString("slb_endpoint", null)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: DEFAULT_URL

    /** Pide una sesión nueva para el equipo; false si el portal no la concede o no responde. */
    suspend fun renewSession(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val r = post("renewSession", JSONObject().put("sn", sn()).put("androidId", androidId), null)
            token = r.optString("token").takeIf { r.optString("returnCode") == "0" && it.isNotEmpty() }
            token != null
        }.getOrDefault(false)
    }

    /** Llamada al portal con la sesión; si el portal la da por caducada (HTTP 401) la renueva una vez. */
    internal suspend fun call(method: String, params: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            if (token == null) renewSession()
            try {
                post(method, params, token)
            } catch (e: SessionExpired) {
                if (!renewSession()) throw IOException("sesión rechazada")
                post(method, params, token)
            }
        }

    private class SessionExpired : IOException()

    private fun post(method: String, params: JSONObject, session: String?): JSONObject {
        val req = Request.Builder().url("${base()}/$method")
            .header("X-Device-Sn", sn())
            .apply { if (session != null) header("Authorization", "Bearer $session") }
            .post(params.toString().toRequestBody(JSON_TYPE))
            .build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw SessionExpired()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} en $method")
            return JSONObject(resp.body?.string() ?: throw IOException("sin cuerpo en $method"))
        }
    }

    /** Página de una columna, con filtros opcionales (vacío = sin filtro): {assetList, totalSize}. */
    suspend fun filterByContent(
        columnId: Int, page: Int, pageSize: Int = 24,
        genre: String? = null, year: String? = null, country: String? = null,
    ): JSONObject = call("filterByContent", JSONObject().put("columnId", columnId).put("pageNum", page)
        .put("pageSize", pageSize).put("genre", genre.orEmpty()).put("year", year.orEmpty())
        .put("country", country.orEmpty()))

    /** Opciones de los filtros: {tags, originalCountry, year}. */
    suspend fun filterGenre(): JSONObject = call("filterGenre")

    /** Columnas hijas de una columna (0 = raíz): {returnCode, childColumnList}. */
    suspend fun getColumnContents(columnId: Int, pageSize: Int = 50): JSONObject =
        call("getColumnContents", JSONObject().put("columnId", columnId).put("pageSize", pageSize))

    /** Página de una estantería (categoría): {assetList, assetListTotalSize}. */
    suspend fun getShelveData(categoryId: Int, pageNum: Int, pageSize: Int): JSONObject =
        call("getShelveData", JSONObject().put("categoryId", categoryId).put("pageNum", pageNum).put("pageSize", pageSize))

    /** Ficha de un contenido: {assetData}. */
    suspend fun getItemData(contentId: String, type: String): JSONObject =
        call("getItemData", JSONObject().put("contentId", contentId).put("contentType", type))

    /** Filas curadas de un grupo: {recommendList[{name, assetList}]}. */
    suspend fun getNextColumns(groupId: String, page: Int, size: Int): JSONObject =
        call("getNextColumns", JSONObject().put("groupId", groupId).put("pageNum", page).put("pageSize", size))

    /** Recomendaciones de varios grupos: {recommendList[{contentList[{contentId}]}]}. */
    suspend fun getRecommends(gids: List<String>): JSONObject =
        call("getRecommends", JSONObject().put("groupIds", JSONArray(gids)))

    /** Búsqueda por nombre en una columna: {searchItemList[{itemList}], totalSize}. */
    suspend fun searchByName(columnId: String, query: String, pageNum: Int, pageSize: Int): JSONObject =
        call("searchByName", JSONObject().put("columnId", columnId).put("name", query)
            .put("pageNum", pageNum).put("pageSize", pageSize))

    /** Entradas del motor nativo de Ranger: [{addr, expire (epoch s)}]. */
    suspend fun fetchEntries(): JSONArray = call("fetchEntries").optJSONArray("entries") ?: JSONArray()

    /** Licencia (JSON) de un canal en vivo; null si el portal no la da. */
    suspend fun fetchLiveLicense(mediaCode: String): String? = runCatching {
        call("fetchLiveLicense", JSONObject().put("mediaCode", mediaCode)).optJSONObject("license")?.toString()
    }.getOrNull()
}
