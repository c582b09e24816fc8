package com.privonia.app.ui.vod

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bratedex.ranger.NativeJni
import com.privonia.app.R
import com.privonia.app.ui.common.EpisodeItem
import com.privonia.app.ui.common.NextEpisode
import com.privonia.app.ui.common.ResumeStore
import com.privonia.app.ui.common.SeasonRef
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.home.RecentKind
import com.privonia.app.ui.home.RecentStore
import com.privonia.data.repository.PocketCatalog
import com.privonia.data.repository.VodCatalog
import com.privonia.data.seed.VodItem
import com.privonia.data.session.EngineDiag
import com.privonia.data.session.LogShipper
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.usecase.PlayVod
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Player VOD: reproduce una película o un episodio. El nombre va en `title` (título de la barra
 * superior), con reanudación por posición guardada.
 */
@HiltViewModel
class VodPlayerViewModel @Inject constructor(
    savedState: SavedStateHandle,
    internal val vodCatalog: VodCatalog,
    internal val playVod: PlayVod,
    val player: PlayerEngine,
    private val recentStore: RecentStore,
    internal val resumeStore: ResumeStore,
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {
    /** Reintentos automáticos ya hechos en este arranque. */
    internal var autoRetries = 0

    /** Temporada + episodio ACTUALES (0 = desconocido/película) para el título. */
    internal var seasonNumber: Int = 0
    private var episodeNumber: Int = 0

    /** Posición pedida en el último arranque (ms), para los reintentos. */
    internal var lastStartAtMs = 0L

    /** true mientras la reproducción del motor es la de este VM. */
    @Volatile
    internal var ownsPlayback = false

    /** true cuando el progreso del motor corresponde al stream actual y se puede guardar. */
    @Volatile
    internal var progressValid = false

    private var playJob: Job? = null

    /** Id de la película/serie. */
    internal val seriesId: String = savedState["seriesId"] ?: ""

    /** programId del EPISODIO concreto ("_" cuando es una película suelta). */
    internal val programId: String = (savedState["programId"] ?: "_").let { if (it == "_") "" else it }

    val seriesContentId get() = seriesId
    val currentProgramId get() = programId

    /**
     * Episodes are saved under their programId and movies under the seriesId.
     */
    internal val resumeKey: String = programId.ifEmpty { seriesId }

    /** Posición guardada para reanudar (ms), o null si se reproduce desde cero. */
    val resumePrompt = MutableStateFlow<Long?>(null)

    /** Episodio siguiente de la serie. */
    val nextEpisode = MutableStateFlow<NextEpisode?>(null)

    /** Episodio ANTERIOR de la serie. */
    val previousEpisode = MutableStateFlow<NextEpisode?>(null)

    /** Temporadas de la serie. Vacío = película. */
    val panelSeasons = MutableStateFlow<List<SeasonRef>>(emptyList())
    val panelSeason = MutableStateFlow(0)
    val panelEpisodes = MutableStateFlow<List<EpisodeItem>?>(null)

    /** Episodios ya cargados por número de temporada (caché de sesión). */
    internal val panelCache = HashMap<Int, List<EpisodeItem>>()

    /** true si la serie tiene episodios. */
    val hasEpisodes = MutableStateFlow(false)

    init {
        // Seasons are loaded only for an episode that has a series. A movie keeps the list empty.
        if (programId.isNotEmpty() && seriesId.isNotEmpty()) {
            viewModelScope.launch { loadPanelSeasons() }
        }
    }

    val title = MutableStateFlow("")

    /** Título original, para recomponer el título al cambiar de episodio. */
    internal var baseTitle: String = ""

    val stream = MutableStateFlow<StreamInfo?>(null)
    val error = MutableStateFlow<String?>(null)
    val loading = MutableStateFlow(false)
    val playing = MutableStateFlow(true)

    /** Bitrate actual (bps). */
    val bandwidthBps = player.bandwidthBps
    val videoReady = player.videoReady
    val buffering = player.buffering
    val volume = player.volume
    val progress = player.progress
    val videoAspect = player.videoAspect
    val scale = MutableStateFlow(VideoScale.FIT)

    val audioTracks = player.audioTracks
    val selectedAudio = player.selectedAudio
    val subtitleTracks = player.subtitleTracks
    val selectedSubtitle = player.selectedSubtitle
    val subtitleCue = player.subtitleCue
    val subtitleSize = player.subtitleSize

    /** En TV o equipos con poca RAM el arranque tarda más: más reintentos y más tiempo de espera. */
    internal val isSlowDevice: Boolean = EngineDiag.isTvOrLowRam(appContext)
    /**
     * Slow devices get 2 retries and a 60 s timeout instead of 1 and 30 s.
     */
    private val maxAutoRetries: Int = if (isSlowDevice) 2 else 1
    private val playTimeoutMs: Long = if (isSlowDevice) 60000L else 30000L

    init {
        player.clearError()
        // Un fallo del motor durante la reproducción se reintenta antes de mostrarse.
        viewModelScope.launch { watchPlaybackErrors() }
        viewModelScope.launch { saveResumePositions() }
        if (programId.isNotEmpty()) {
            viewModelScope.launch { loadEpisodeNavigation() }
        }
        viewModelScope.launch { loadTitleAndStartPlayback(viewModelScope) }
    }

    val speed = MutableStateFlow(1.0f)

    fun selectPanelSeason(number: Int) {
        panelSeason.value = number
        // A cached season is shown at once, with no reload.
        panelCache[number]?.let { panelEpisodes.value = it; return }
        panelEpisodes.value = null
        val season = panelSeasons.value.firstOrNull { it.number == number } ?: return
        viewModelScope.launch { loadPanelSeason(number, season) }
    }

    fun watchedFraction(ep: EpisodeItem): Float {
        // A stored watched fraction wins. Otherwise the fraction is position / duration, e.g. 30
        // min of 60 min gives 0.5.
        resumeStore.watchedFractionOf(ep.contentId)?.let { return it }
        val pos = resumeStore.positionOf(ep.contentId)                     // posición guardada del episodio
        if (pos <= 0L || ep.durationMs <= 0L) return 0f
        return (pos.toFloat() / ep.durationMs).coerceIn(0f, 1f)
    }

    /** Título con temporada y episodio si se conocen; si no, el título tal cual. */
    internal fun episodeTitle(): String {
        if (episodeNumber <= 0) return baseTitle
        // Quita un sufijo "(YYYY)" del año si el portal lo trae pegado.
        val name = baseTitle.replace(Regex("""\s*\((19|20)\d{2}\)\s*$"""), "")
        // The year is removed first because the season pattern is anchored at the end. Example:
        // "Show T2 (2019)" becomes "Show", so the season is not printed twice.
        return if (seasonNumber > 0) {
            val base = name.replace(Regex("""\s*(T|Temporada\s*|Season\s*)\d+\s*$""", RegexOption.IGNORE_CASE), "")
            AppLanguage.str(R.string.player_season_episode_title_fmt, base, seasonNumber, episodeNumber)
        } else {
            AppLanguage.str(R.string.player_episode_title_fmt, name, episodeNumber)
        }
    }

    fun setSubtitleSize(index: Int) = player.setSubtitleSize(index)

    /** Relanza el play tras un fallo mientras queden reintentos automáticos. */
    internal fun retryOnce(startAtMs: Long): Boolean {
        // maxAutoRetries is 1, or 2 on slow devices. Only reload resets the counter, so automatic
        // retries never loop.
        if (autoRetries >= maxAutoRetries) return false
        autoRetries++
        Log.i("RangerStream", "vod: primer fallo \u2192 reintento autom\u00e1tico")
        LogShipper.ship(appContext, "vod-primer-fallo")
        error.value = null
        player.clearError()
        loading.value = true
        // retryOnce may run inside the current playJob. Cancelling it here stops that attempt from
        // continuing once the new one starts.
        playJob?.cancel()
        playJob = viewModelScope.launch { playSafe(startAtMs) }
        return true
    }

    /** Un play en vuelo se cancela antes de lanzar otro. */
    internal fun launchPlay(startAtMs: Long) {
        playJob?.cancel()
        playJob = viewModelScope.launch { playSafe(startAtMs) }
    }

    private fun isStreaming(): Boolean =
        stream.value != null && error.value == null && !loading.value

    /** Arranque desde cero, sin diálogo de resume. Si ya se reproduce, hace seek al 0 sin re-preparar el stream. */
    fun startFromBeginning() {
        resumeStore.clear(resumeKey)
        resumePrompt.value = null
        // Already playing: seek only, with no second playVod call.
        if (isStreaming()) player.seekTo(0L) else launchPlay(0L)
    }

    fun resumePlayback() {
        val position = resumePrompt.value ?: return
        resumePrompt.value = null
        if (isStreaming()) player.seekTo(position) else launchPlay(position)
    }

    /** Reproduce el episodio actual desde `startAtMs` (0 = desde cero). */
    internal suspend fun playSafe(startAtMs: Long = 0L) {
        lastStartAtMs = startAtMs
        // Progress is ignored until the new stream reports video ready, so positions from the
        // previous stream are never saved under this resumeKey.
        progressValid = false
        error.value = null
        player.clearError()
        ownsPlayback = true
        loading.value = true
        // Without the native library nothing can play, so this shows an error naming the device's
        // first ABI and skips retries.
        if (!NativeJni.isLoaded()) {
            loading.value = false
            error.value = AppLanguage.str(
                R.string.player_device_unsupported,
                Build.SUPPORTED_ABIS.firstOrNull() ?: AppLanguage.str(R.string.player_unknown_abi),
            )
            return
        }
        var retried = false
        try {
            // There is no episode lookup when programId equals seriesId or for a pocket play code.
            val episode = if (programId.isNotBlank() && programId != seriesId &&
                !PocketCatalog.isPocketPlayCode(seriesId)
            ) {
                // The episode lookup is capped at 2 s. On timeout the request goes out with season
                // 0 and episode 0.
                withTimeoutOrNull(2000L) {
                    // seasonNumber is also used by the episode panel and the title, not only by
                    // this request.
                    vodCatalog.episode(seriesId, programId)?.also { seasonNumber = it.season }
                }
            } else {
                null
            }
            val request = VodPlayRequest(seriesId, programId, title.value, episode?.season ?: 0, episode?.number ?: 0)
            val info = withTimeoutOrNull(playTimeoutMs) { playVod(request) }
            if (info != null && info.playlistUrl.isNotBlank()) {
                stream.value = info
                playing.value = true
                viewModelScope.launch { awaitPlayback() }
                viewModelScope.launch { addExternalSubsSafely(info) }
                viewModelScope.launch { rememberRecentSafely(info) }
                episodeNumber = info.episodeNumber
                title.value = episodeTitle()
                if (startAtMs > 0L) {
                    // The resume seek waits until the engine reports video ready.
                    viewModelScope.launch { seekWhenReady(startAtMs) }
                }
            } else {
                Log.i("RangerStream", "playVod '${title.value}' sin stream (timeout ${playTimeoutMs / 1000}s o url vac\u00eda)")
                // A timeout and an empty playlist URL take the same path: an automatic retry if
                // any are left, otherwise a visible error.
                if (retryOnce(startAtMs)) {
                    retried = true
                    return
                }
                error.value = AppLanguage.str(R.string.player_stream_unavailable)
                LogShipper.ship(appContext, "error-play-vod")
            }
        } catch (e: CancellationException) {
            // Cancellation from launchPlay or retryOnce must propagate, so it is never counted as
            // a failure and never triggers a retry.
            throw e
        } catch (e: Exception) {
            Log.i("RangerStream", "playVod '${title.value}' fall\u00f3: $e")
            // A native load failure is not retried. Its exception message is shown as is.
            val nativeFailed = EngineDiag.nativeLoadError != null
            if (!nativeFailed && retryOnce(startAtMs)) {
                retried = true
                return
            }
            error.value = if (nativeFailed) {
                e.message ?: AppLanguage.str(R.string.player_stream_unavailable)
            } else {
                AppLanguage.str(R.string.player_stream_unavailable)
            }
            LogShipper.ship(appContext, "error-play-vod")
        } finally {
            // When a retry was launched, that new attempt already set loading to true and owns it,
            // so clearing it here would briefly hide the spinner.
            if (!retried) loading.value = false
        }
    }

    /** Guarda el título en "continuar viendo" con su tipo (niños, anime, serie o película). */
    internal suspend fun rememberRecent(episode: Int) {
        if (seriesId.isEmpty()) return
        val sections = vodCatalog.observe().first()
        val found = sections.flatMap { it.items }.firstOrNull { it.contentId == seriesId }
        val inSection: (String) -> Boolean = { t ->
            sections.any { section -> section.title == t && section.items.any { it.contentId == seriesId } }
        }
        // The portal is queried only when the catalog item lacks tags or country.
        val portal = if (found != null && found.tags.isNotBlank() && found.countryRaw.isNotBlank()) {
            null
        } else {
            itemFromPortal()
        }
        // The catalog item is preferred for the stored entry. Portal data, when fetched, drives
        // the classification.
        val item = found ?: portal ?: return
        val info = portal ?: item
        // Precedence: tag and country rules first, then section membership, then the content type
        // code, then whether an episode id exists.
        val kind = kidsOrAnime(info.tags, info.countryRaw) ?: when {
            info.tags.isBlank() && inSection("Kids") -> RecentKind.KIDS
            info.tags.isBlank() && inSection("Anime") -> RecentKind.ANIME
            inSection("Series") -> RecentKind.SERIES
            inSection("Pel\u00edculas") -> RecentKind.MOVIE
            info.contentType.lowercase() in setOf("movie", "1") -> RecentKind.MOVIE
            info.contentType.lowercase() in setOf("teleplay", "0") -> RecentKind.SERIES
            programId.isNotEmpty() -> RecentKind.SERIES
            else -> RecentKind.MOVIE
        }
        Log.i(
            "RangerStream",
            "continuar viendo: '${item.name}' \u2192 $kind (kids=${inSection("Kids")} anime=${inSection("Anime")} " +
                "tags='${info.tags}' pa\u00eds='${info.countryRaw}')",
        )
        // Movies are stored with episode 0.
        recentStore.addVod(item, kind, episode.takeIf { kind != RecentKind.MOVIE } ?: 0)
    }

    /** Anime si es animación japonesa; niños si es familiar o animación sin temas adultos. */
    private fun kidsOrAnime(tags: String, country: String): RecentKind? {
        val t = tags.lowercase()
        val animated = "animation" in t || "anime" in t || "animaci\u00f3n" in t
        val japanese = "japan" in country.lowercase() || "jap\u00f3n" in country.lowercase()
        if (animated && japanese) return RecentKind.ANIME
        val family = listOf("family", "kids", "children", "infantil", "familia").any { it in t }
        val mature = listOf("horror", "crime", "thriller", "war").any { it in t }
        // Example: tags "Animation, Horror" from a non-Japanese country return null, and the
        // section checks decide.
        return if (family || (animated && !mature)) RecentKind.KIDS else null
    }

    fun reload() {
        autoRetries = 0
        resumePrompt.value = null
        // Like the prompt threshold, this resumes only past 5 s, but without asking.
        launchPlay(resumeStore.positionOf(resumeKey).takeIf { it > 5000L } ?: 0L)
    }

    fun dismissError() {
        error.value = null
        player.clearError()
    }

    fun togglePlay() {
        if (playing.value) {
            player.pause()
            playing.value = false
        } else {
            player.resume()
            playing.value = true
        }
    }

    fun setVolume(value: Float) = player.setVolume(value)

    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    /** Salto relativo; no pasa de 5 s antes del final. */
    fun seekBy(deltaMs: Long) {
        val p = progress.value
        // Example: duration 60000, position 58000, delta +10000 gives 55000. Unknown duration
        // means no upper bound. A duration under 5 s gives max 0.
        val max = if (p.durationMs > 0L) p.durationMs - 5000 else Long.MAX_VALUE
        player.seekTo((p.positionMs + deltaMs).coerceIn(0L, max.coerceAtLeast(0L)))
    }

    fun setSpeed(value: Float) {
        // An unchanged speed does not call the engine.
        if (speed.value == value) return
        speed.value = value
        player.setSpeed(value)
    }

    fun setScale(value: VideoScale) { scale.value = value }

    fun selectAudioTrack(index: Int) = player.selectAudioTrack(index)

    fun selectSubtitleTrack(index: Int) = player.selectSubtitleTrack(index)

    fun onSurfaceReady(surface: Any?) {
        if (surface == null) {
            player.clearSurface()
            return
        }
        player.setSurface(surface)
    }

    override fun onCleared() {
        // The injected engine is not left at this screen's playback speed.
        if (speed.value != 1.0f) player.setSpeed(1.0f)
        val channelId = stream.value?.channelId
        // Solo se detiene si la reproducción sigue siendo la de este VM.
        if (ownsPlayback && channelId != null) player.stopIfCurrent(channelId)
    }
}
