package com.privonia.data.rusia

import com.privonia.data.repository.StreamEndpoints
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Canales rusos (`rusia~<canal>`): el directorio de la fuente da la playlist del canal, que se
 * acepta sólo si responde 2xx y empieza por #EXTM3U. El servidor sale del ajuste `rusia_endpoint`.
 */
@Singleton
class RusiaSource @Inject constructor() {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Playlist .m3u8 del canal [mediaCode], o null si no resuelve. */
    suspend fun resolveStream(mediaCode: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val url = get(StreamEndpoints.url("rusia", "$BASE/api/channels/$mediaCode"))
                ?.let { JSONObject(it).optString("url") }?.takeIf { it.isNotEmpty() } ?: return@runCatching null
            url.takeIf { get(it)?.startsWith("#EXTM3U") == true }
        }.getOrNull()
    }

    private fun get(url: String): String? = http.newCall(
        Request.Builder().url(url).apply { playbackHeaders().forEach { (k, v) -> header(k, v) } }.build(),
    ).execute().use { if (it.isSuccessful) it.body?.string() else null }

    companion object {
        private const val BASE = "https://tv.rusia.example"
        const val RUSIA_PLAYCODE_PREFIX = "rusia~"

        fun isRusiaPlayCode(playCode: String): Boolean = playCode.startsWith(RUSIA_PLAYCODE_PREFIX)

        /** Cabeceras que la fuente exige al directorio y a la reproducción. */
        fun playbackHeaders(): Map<String, String> = mapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36",
            "Referer" to "$BASE/",
        )
    }
}
