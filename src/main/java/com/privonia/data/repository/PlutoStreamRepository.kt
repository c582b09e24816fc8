/*
 * Turns Pluto-prefixed channel play codes into HLS master playlist URLs with request headers, and
 * hands every other channel, all VOD requests and session queries to the wrapped
 * MundoStreamRepository. resolve drops the cached session, session() gets a new one from
 * fetchSession, and that session's stitcher host and stitcherParams form the URL while its token
 * goes into a Bearer header. The volatile session field is also read by sessionToken() and
 * channelsServer(), which reuse it until expiresAtMs passes.
 */
package com.privonia.data.repository

import android.content.Context
import android.os.Build
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fuente directa de Pluto TV.
 *
 * Protocolo:
 *  1. `boot.pluto.tv/v4/start` → sessionToken + stitcherParams + servers + refreshInSec.
 *  2. URL final = `{stitcher}/v2/stitch/hls/channel/{id}/master.m3u8?{stitcherParams}`; el token de sesión
 *     (`sessionToken`) va en el header `Authorization: Bearer`.
 *
 * La sesión se cachea (`session`) hasta su expiración (`refreshInSec`).
 *
 * Decorador: resuelve los `pluto~`; delega TODO lo demás al decorado.
 */
@Singleton
class PlutoStreamRepository @Inject constructor(
    private val delegate: MundoStreamRepository,
    @ApplicationContext private val context: Context,
) : StreamRepository {

    /**
     * Unknown keys are ignored, so only the fields declared in PlutoStartResponse are read from
     * the start response.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    /**
     * Used only by fetchSession, whose blocking execute() runs inside withContext(Dispatchers.IO);
     * the 15-second timeouts bound that call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    @Volatile private var session: PlutoSession? = null

    /**
     * expiresAtMs is wall-clock milliseconds, set in fetchSession to the fetch time plus the TTL.
     */
    private data class PlutoSession(
        val token: String,
        val stitcherParams: String,
        val stitcher: String,
        val channels: String,
        val expiresAtMs: Long,
    )

    /**
     * Codes without the prefix reach the delegate unchanged.
     */
    override suspend fun resolve(channel: Channel): StreamInfo {
        if (!isPlutoPlayCode(channel.license.playCode)) return delegate.resolve(channel)
        // Cada resolución de un canal Pluto pide una sesión nueva.
        session = null
        val s = session()
        val rest = channel.license.playCode.removePrefix(PLUTO_PLAYCODE_PREFIX)
        /**
         * For example "pluto~abc#x" gives "abc"; with no "#" the whole remainder is the id.
         */
        val channelId = rest.substringBefore("#")
        val url = "${s.stitcher}/v2/stitch/hls/channel/$channelId/master.m3u8?${s.stitcherParams}"
        return StreamInfo(
            channelId = channel.id,
            playlistUrl = url,
            headers = mapOf(
                "Authorization" to "Bearer ${s.token}",
                "User-Agent" to plutoUserAgent()
            ),
        )
    }

    /**
     * Pluto handling covers live channels only; VOD and play-session queries always go to the
     * delegate.
     */
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo = delegate.resolveVod(request)

    override suspend fun currentSession(): PlaySession = delegate.currentSession()

    /** sessionToken vigente. */
    suspend fun sessionToken(): String = session().token

    /** Servidor de canales de la sesión vigente. */
    suspend fun channelsServer(): String = session().channels

    /** UA estilo Pluto: Dalvik + modelo real del dispositivo. */
    private fun plutoUserAgent(): String =
        "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})"

    /**
     * A cached session is returned while the current time is before expiresAtMs; otherwise a new
     * one is fetched on Dispatchers.IO and stored.
     */
    private suspend fun session(): PlutoSession {
        session?.let { if (System.currentTimeMillis() < it.expiresAtMs) return it }
        return withContext(Dispatchers.IO) {
            // Checked again after the dispatcher switch, since another caller may have stored a
            // session in the meantime.
            session?.let { if (System.currentTimeMillis() < it.expiresAtMs) return@withContext it }
            fetchSession().also { session = it }
        }
    }

    private fun fetchSession(): PlutoSession {
        // A new random client ID is sent on every fetch, so each session is requested as a new
        // device.
        val deviceId = UUID.randomUUID().toString()
        val deviceType = "android,${Build.MANUFACTURER},mobile"
        val url = (
            "${PLUTO_BASE}?appName=androidmobile&appVersion=$APP_VERSION" +
            "&clientID=$deviceId&clientModelNumber=1.0&deviceVersion=${Build.VERSION.SDK_INT}" +
            "&clientDeviceType=4&deviceModel=${Build.MODEL}&deviceType=$deviceType" +
            "&deviceMake=${Build.MANUFACTURER}&isClientDNT=false&userID=&serverSideAds=false&includeEPG=false"
        )
        val body = http.newCall(Request.Builder().url(url).build())
            .execute()
            .use { it.body?.string().orEmpty() }
        val start = json.decodeFromString<PlutoStartResponse>(body)
        // A missing token or stitcherParams throws IllegalStateException out through session() and
        // resolve, and no session is stored.
        val token = start.sessionToken ?: error("Pluto v4/start sin sessionToken")
        val params = start.stitcherParams ?: error("Pluto v4/start sin stitcherParams")
        val stitcher = (start.servers?.stitcher ?: PLUTO_STITCHER_DEFAULT).trimEnd(*charArrayOf())
        val channelsServer = (start.servers?.channels ?: PLUTO_CHANNELS_DEFAULT).trimEnd(*charArrayOf())
        // With refreshInSec absent the TTL is 28,800 s, or 28,800,000 ms; a value of 30 is raised
        // to 60, giving 60,000 ms.
        val ttlMs = TimeUnit.SECONDS.toMillis((start.refreshInSec ?: 28_800L).coerceAtLeast(60L))
        return PlutoSession(token, params, stitcher, channelsServer, System.currentTimeMillis() + ttlMs)
    }

    /**
     * Every field is nullable with a null default, so absent keys decode to null and fetchSession
     * applies its fallbacks or errors.
     */
    @Serializable
    private data class PlutoStartResponse(
        val sessionToken: String? = null,
        val stitcherParams: String? = null,
        val refreshInSec: Long? = null,
        val servers: PlutoServers? = null,
    )

    @Serializable
    private data class PlutoServers(
        val stitcher: String? = null,
        val channels: String? = null,
    )

    companion object {
        const val PLUTO_PLAYCODE_PREFIX = "pluto~"
        /**
         * As a getter, StreamEndpoints.url is called each time fetchSession builds the start URL,
         * not once.
         */
        private val PLUTO_BASE get() = StreamEndpoints.url("pluto", "https://boot.pluto.tv/v4/start")
        private const val PLUTO_STITCHER_DEFAULT =
            "https://cfd-v4-service-channel-stitcher-use1-1.prd.pluto.tv"
        private const val PLUTO_CHANNELS_DEFAULT = "https://service-channels.clusters.pluto.tv"
        private const val APP_VERSION = "5.40.0"
        private const val BUILD_HASH = ""

        /**
         * Case-sensitive prefix test that decides whether resolve handles a channel itself or
         * delegates it.
         */
        fun isPlutoPlayCode(playCode: String): Boolean = playCode.startsWith(PLUTO_PLAYCODE_PREFIX)
    }
}
