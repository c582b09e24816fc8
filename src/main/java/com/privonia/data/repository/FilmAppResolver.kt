package com.privonia.data.repository

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Stream vigente de un contenido Famiflix (`filmapp~<tipo>~<id>`) según su API; "" si no lo da.
 * El servidor sale del ajuste `filmapp_api_endpoint`.
 */
object FilmAppResolver {
    private const val API = "https://api.filmapp.example/v1"
    private val http = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

    fun resolve(id: String, type: String): String = runCatching {
        val url = StreamEndpoints.url("filmapp_api", "$API/stream?type=$type&id=$id")
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) "" else JSONObject(r.body?.string().orEmpty()).optString("url")
        }
    }.getOrDefault("")
}
