package com.privonia.data.repository

import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ultra yayın çözümü: "ultra~" playCode'lu kanallar için round-robin seçilen hesabın
 * panel URL'si yoklanır; 302 ile .m3u8'e yönlenirse o HLS adresi, yoksa panel URL'si
 * (tüm hesapların panel URL'leri yedek olarak) döndürülür. Diğer her şey Pluto deposuna devredilir.
 */
@Singleton
class UltraStreamRepository @Inject constructor(
    private val delegate: PlutoStreamRepository,
) : StreamRepository {

    private val next = AtomicInteger(0)

    // Yönlendirmeler izlenmez; 302 Location başlığı elle okunur.
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    override suspend fun resolve(channel: Channel): StreamInfo {
        if (!isUltraPlayCode(channel.license.playCode)) return delegate.resolve(channel)
        // Masking the sign bit keeps the index non-negative after the counter wraps past
        // Int.MAX_VALUE; with two accounts, calls 0, 1, 2 use accounts 0, 1, 0.
        val (user, pass) = ACCOUNTS[(next.getAndIncrement() and 0x7fffffff) % ACCOUNTS.size]
        val panel = "$BASE/live/$user/$pass/${channel.license.mediaCode}.ts"
        val hls = hlsRedirectOf(panel)
        // On a redirect fallbackUrls is empty; otherwise it also repeats the panel URL already in
        // url.
        return StreamInfo(
            channelId = channel.id,
            playlistUrl = hls ?: panel,
            headers = mapOf("User-Agent" to USER_AGENT),
            // 302 alınamadıysa tüm hesapların panel URL'leri yedek olarak verilir.
            stitchUrls = if (hls != null) emptyList() else ACCOUNTS.map { (u, p) ->
                "$BASE/live/$u/$p/${channel.license.mediaCode}.ts"
            },
        )
    }

    /** 302 dönen panel yoklaması; Location .m3u8 ise mutlak URL'sini döndürür. */
    private suspend fun hlsRedirectOf(panelUrl: String): String? = withContext(Dispatchers.IO) {
        // Timeouts, network errors and bad URLs all become null, so resolve falls back to the
        // panel URL.
        runCatching {
            val req = Request.Builder().url(panelUrl).header("User-Agent", USER_AGENT).build()
            // Only a redirect status is used; a 200 response is treated as no HLS address.
            http.newCall(req).execute().use { resp ->
                if (!resp.isRedirect) return@use null
                val location = resp.header("Location") ?: return@use null
                // A relative Location such as "/hls/x.m3u8" is resolved against the panel URL's
                // scheme and host.
                val abs = resp.request.url.resolve(location)?.toString() ?: return@use null
                // The check finds ".m3u8" anywhere in the URL, query string included.
                abs.takeIf { ".m3u8" in it }
            }
        }.getOrNull()
    }

    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo = delegate.resolveVod(request)

    override suspend fun currentSession(): PlaySession? = delegate.currentSession()

    companion object {
        const val ULTRA_PLAYCODE_PREFIX = "ultra~"
        private val BASE get() = StreamEndpoints.url("ultra", "http://203.0.113.10:8080")
        private const val USER_AGENT = "okhttp/3.12.12"

        // Round-robin dağıtılan panel hesapları.
        private val ACCOUNTS = listOf(
            "YOUR_USER_1" to "YOUR_PASS_1",
            "YOUR_USER_2" to "YOUR_PASS_2",
        )

        fun isUltraPlayCode(playCode: String): Boolean = playCode.startsWith(ULTRA_PLAYCODE_PREFIX)
    }
}
