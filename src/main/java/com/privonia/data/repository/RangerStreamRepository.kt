package com.privonia.data.repository

import android.content.Context
import android.util.Log
import com.bratedex.ranger.NativeJni
import com.privonia.data.R
import com.privonia.data.session.EngineDiag
import com.privonia.data.session.RangerNative
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.PlayUnavailableException
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * Final de la cadena de [StreamRepository]: los canales del portal y su VOD, a través del motor
 * nativo de Ranger ([RangerNative]). El motor se inicia una vez, recibe las entradas del portal
 * ([com.privonia.data.api.SlbApi.fetchEntries], renovadas antes de vencer) y, por cada programa
 * preparado, entrega un play_url que reproduce el player. En vivo: [resolveLive].
 */
@Singleton
class RangerStreamRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) : StreamRepository {

    /** Una fuente VOD y los idiomas de audio que trae. */
    data class VodSource(val name: String, val lang: String)

    internal val prepareMutex = Mutex()
    @Volatile internal var initialized = false
    @Volatile internal var prepareInFlight = false
    @Volatile internal var abandonedName: String? = null
    @Volatile internal var inFlightName: String? = null
    @Volatile internal var lastChannelCode: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var entries: JSONArray? = null
    private var refreshJob: Job? = null

    override suspend fun resolve(channel: Channel): StreamInfo = resolveLive(channel)

    /** VOD: el contenido (el episodio si lo hay) se prepara como programa "vod" del motor. */
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo = withContext(Dispatchers.IO) {
        ensureInit()
        ensureEntriesForPrepare()
        val name = request.programContentId.ifBlank { request.seriesContentId }
        val url = prepareMutex.withLock {
            RangerNative.setPlayer(0, "ijkplayer")
            RangerNative.prepareProgram(0, name, name, "vod")
            waitForPlayUrl(name)
        } ?: throw playFailure(AppLanguage.str(R.string.data_err_stream_unavailable))
        EngineDiag.lastPlayUrl = url
        StreamInfo(name, url, emptyMap(), episodeNumber = request.episodeNumber)
    }

    override suspend fun currentSession(): PlaySession = PlaySession(
        contentAuth = entries?.optJSONObject(0)?.optString("addr")?.let { "main_addr=$it" }.orEmpty(),
        rangerId = deviceSn(),
        expiredEpochSec = EngineDiag.entriesExpireSec,
    )

    private fun deviceSn(): String =
        context.getSharedPreferences("xt_identity", Context.MODE_PRIVATE).getString("sn", null).orEmpty()

    /** Inicia el motor nativo una vez; sin la librería no hay servicio. */
    internal fun ensureInit() {
        if (initialized) return
        if (!NativeJni.isLoaded()) {
            EngineDiag.lastError = EngineDiag.nativeLoadError
            throw playFailure(AppLanguage.str(R.string.data_err_no_service))
        }
        RangerNative.init(deviceSn())
        entries?.let { RangerNative.setEntries(it) }
        initialized = true
    }

    /** Entradas vigentes en el motor antes de preparar; la primera carga arranca su renovación. */
    internal suspend fun ensureEntriesForPrepare() {
        if (entries != null && EngineDiag.entriesExpireSec > System.currentTimeMillis() / 1000) return
        val fresh = withTimeoutOrNull(ENTRIES_TIMEOUT_MS) { runCatching { FetchEntriesWithTimeoutLoader().load() }.getOrNull() }
            ?.takeIf { it.length() > 0 } ?: throw playFailure(AppLanguage.str(R.string.data_err_no_service))
        apply(fresh)
        synchronized(this) { if (refreshJob == null) refreshJob = scope.launch { with(EnsureInitRefreshLoop(this@RangerStreamRepository)) { run() } } }
    }

    /** Renueva las entradas un minuto antes de que venzan (o al minuto, si falla). */
    internal suspend fun refreshEntriesLoop() {
        while (true) {
            delay((EngineDiag.entriesExpireSec * 1000 - System.currentTimeMillis() - 60_000L).coerceAtLeast(60_000L))
            runCatching { RefreshEntriesLoopFetcher().load() }
                .onSuccess { if (it.length() > 0) apply(it) }
                .onFailure { Log.i("RangerStream", "entries: renovación falló: $it") }
        }
    }

    private fun apply(fresh: JSONArray) {
        entries = fresh
        EngineDiag.entriesExpireSec = (0 until fresh.length()).minOf { fresh.getJSONObject(it).optLong("expire") }
        EngineDiag.lastRefreshMs = System.currentTimeMillis()
        if (initialized) RangerNative.setEntries(fresh)
    }

    /** play_url del programa [name], o null si no llega en [PLAY_URL_TIMEOUT_MS]. */
    internal suspend fun waitForPlayUrl(name: String): String? {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < PLAY_URL_TIMEOUT_MS) {
            val url = RangerNative.playUrl(name)
            if (url.isNotEmpty()) {
                EngineDiag.playUrlMs = System.currentTimeMillis() - start
                return url
            }
            delay(100)
        }
        return null
    }

    internal fun playFailure(message: String): Throwable = PlayUnavailableException(message)

    private companion object {
        const val ENTRIES_TIMEOUT_MS = 10_000L
        const val PLAY_URL_TIMEOUT_MS = 8_000L
    }
}
