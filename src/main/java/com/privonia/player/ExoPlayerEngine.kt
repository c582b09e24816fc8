/*
 * Plays one StreamInfo at a time through an ExoPlayer that is rebuilt on every load. The URL picks
 * a progressive (optionally stitched) TS, DASH or HLS source, and the results are published as
 * StateFlows. All player work is posted to the main-thread Handler, and a shared generation
 * counter lets deferred retries drop themselves after play, stop or clearSurface. playerListener
 * sorts failures into surface reloads, a software-decoder retry, bounded load-error reloads or a
 * final "channel unavailable", which a 25 s watchdog can also raise. Audio covers normal track
 * groups and multi-language TS remuxed to one track, while external SRT subtitles are parsed
 * off-thread and shown by a 250 ms tick.
 */
package com.privonia.player

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Langs
import com.privonia.domain.model.NowPlaying
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.SubtitleTrack
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.PlayerProgress
import com.privonia.domain.port.RemoteTarget
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private const val TAG = "RangerStream"

@Singleton
class ExoPlayerEngine @Inject constructor(@ApplicationContext private val context: Context) : PlayerEngine {
    /**
     * Channel id of the loaded stream, or null after stop or release. Recovery paths compare it
     * with lastStream.channelId to confirm the failing stream is still the one on screen.
     */
    @Volatile
    private var currentId: String? = null
    @Volatile
    private var externalProgress: (() -> PlayerProgress)? = null
    /**
     * Set on the first codec error and cleared only by play, so each play call gets a single
     * switch to software-first decoders, and later reloads keep it.
     */
    private var forceSoftwareDecode = false
    @Volatile
    private var generation = 0
    /**
     * byteCounter value seen on the previous speedTicker run. The difference from it is the bytes
     * downloaded in that 200 ms.
     */
    private var lastBytes = 0L
    /**
     * Last positive duration reported. It is reused while the player reports an unknown duration.
     */
    private var lastDurationMs = 0L
    private var lastStream: StreamInfo? = null
    /**
     * PMT audio index that chooseMuxAudio picked for a remuxed TS. It is shown as the selected
     * audio when in mux mode.
     */
    @Volatile
    private var muxAudioIndex = 0
    /**
     * Invoked every 200 ms with position and buffered-ahead milliseconds.
     */
    override var playbackTicker: ((Long, Long) -> Unit)? = null
    private var player: ExoPlayer? = null
    @Volatile
    private var remote: RemoteTarget? = null
    /**
     * Load-error reloads since the last reset, capped at 5. It resets on first frame, play, seekTo
     * and a mux audio switch.
     */
    private var seekRecoveries = 0
    /**
     * Told the target position before every seek or reload at a position, including handOff and
     * takeBack.
     */
    override var seekReporter: ((Long) -> Unit)? = null
    /**
     * For live content, a load error calls this instead of reloading locally.
     */
    override var streamRevalidator: (suspend () -> Unit)? = null
    private var surface: Surface? = null
    /**
     * Reloads caused by an obsolete codec surface, capped at 3 per play call.
     */
    private var surfaceRecoveries = 0
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Once a track is chosen by hand, onTracksChanged no longer applies the stored language
     * preference. Nothing in this class sets it back to false.
     */
    private var userPickedAudio = false
    /**
     * byteCounter snapshot taken when the watchdog was last armed or rearmed.
     */
    private var watchdogBytes = 0L
    /**
     * Every call that touches the player or its selector is posted here, so the player is always
     * built and driven on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    private val _bandwidthBps = MutableStateFlow(0L)
    override val bandwidthBps: StateFlow<Long> = _bandwidthBps
    private val _videoReady = MutableStateFlow(false)
    override val videoReady: StateFlow<Boolean> = _videoReady
    private val _buffering = MutableStateFlow(false)
    override val buffering: StateFlow<Boolean> = _buffering
    private val _playbackError = MutableStateFlow<String?>(null)
    override val playbackError: StateFlow<String?> = _playbackError
    private val _volume = MutableStateFlow(1.0f)
    override val volume: StateFlow<Float> = _volume
    private val _progress = MutableStateFlow(PlayerProgress())
    override val progress: StateFlow<PlayerProgress> = _progress
    private val _videoAspect = MutableStateFlow<Float?>(null)
    override val videoAspect: StateFlow<Float?> = _videoAspect
    private val _audioTracks = MutableStateFlow<List<String>>(emptyList())
    override val audioTracks: StateFlow<List<String>> = _audioTracks
    private val _selectedAudio = MutableStateFlow(0)
    /**
     * One entry per audioTracks item: the index of its group among audio-type groups only, and the
     * track index inside that group. applyAudioSelection resolves a flat index with this.
     */
    private var audioRefs: List<Pair<Int, Int>> = emptyList()
    /**
     * Languages declared by the StreamInfo, used by position when a track or PMT entry has no
     * language of its own.
     */
    private var streamAudioLangs: List<String> = emptyList()
    @Volatile
    private var muxAudioLangs: List<String> = emptyList()
    @Volatile
    private var forcedMuxAudio = -1
    /**
     * Holds sub_size, sub_pref and audio_pref.
     */
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE) }
    private var subLangs: List<String> = emptyList()         // código de idioma de cada sub EXTERNO
    /**
     * Language of each audioTracks entry in the same order, read by selectAudioTrack to store the
     * preference.
     */
    private var audioLangs: List<String> = emptyList()
    /**
     * Lazy, so preferences are read on first access. The default size index is 1.
     */
    private val _subtitleSize by lazy { MutableStateFlow(prefs.getInt("sub_size", 1)) }
    override val selectedAudio: StateFlow<Int> = _selectedAudio
    /**
     * Index 0 is always the "off" entry, and external subtitle i is listed at i + 1.
     */
    private val _subtitleTracks = MutableStateFlow(listOf(AppLanguage.str(R.string.coreplayer_subs_off)))
    override val subtitleTracks: StateFlow<List<String>> = _subtitleTracks
    private val _selectedSubtitle = MutableStateFlow(0)
    override val selectedSubtitle: StateFlow<Int> = _selectedSubtitle
    private val _subtitleCue = MutableStateFlow<String?>(null)
    /**
     * Parsed cues per external subtitle, aligned with subtitleTracks minus the "off" entry. The
     * background parser swaps in the whole list at once.
     */
    private val subCues = AtomicReference<List<List<SrtCue>>>(emptyList())
    override val subtitleCue: StateFlow<String?> = _subtitleCue
    /**
     * Shared with every CountingDataSource. It is never reset, so readers only use differences
     * between snapshots.
     */
    private val byteCounter = AtomicLong(0L)

    // Cada 200 ms: estima el ancho de banda con los bytes descargados y publica el progreso.
    private val speedTicker = object : Runnable {
        override fun run() {
            val bytes = byteCounter.get()
            // Bytes in the last 200 ms times 5 gives bytes per second: 100000 bytes in a tick
            // means 500000.
            val bps = (bytes - lastBytes) * 5
            lastBytes = bytes
            if (bps > 0L) {
                val prev = _bandwidthBps.value
                // Smoothed as (2·prev + sample) / 3, and the first sample is taken as is. Example:
                // prev 600000 and sample 300000 give 500000. Ticks with no download are skipped,
                // so a stall leaves the estimate unchanged.
                _bandwidthBps.value = if (prev != 0L) (prev * 2 + bps) / 3 else bps
            }
            val external = externalProgress
            if (external != null) {
                val p = external()
                _progress.value = p
                playbackTicker?.invoke(p.positionMs, p.bufferedMs)
            } else {
                val p = player
                if (p != null) {
                    val pos = p.currentPosition.coerceAtLeast(0L)
                    // Live or unknown durations are not positive, so the last known duration
                    // (initially 0) is published instead.
                    val duration = p.duration.takeIf { it > 0L }?.also { lastDurationMs = it } ?: lastDurationMs
                    // Buffered ahead of the play head, never negative.
                    val buffered = (p.bufferedPosition - pos).coerceAtLeast(0L)
                    _progress.value = PlayerProgress(pos, duration, buffered)
                    playbackTicker?.invoke(pos, buffered)
                }
            }
            // Reschedules itself. It stops only when removeCallbacks runs in releaseQuietly or
            // playInternal.
            main.postDelayed(this, 200L)
        }
    }

    /**
     * Attached to each new player in playInternal, so its callbacks always concern the current
     * player.
     */
    private val playerListener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            Log.i(TAG, "primer frame OK")
            _videoReady.value = true
            // A frame on screen proves the stream works, so later load errors get five fresh
            // reload attempts and the watchdog is cancelled.
            seekRecoveries = 0
            main.removeCallbacks(stuckWatchdog)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Zero sizes are skipped to avoid dividing by zero. For example, 1920×1080 gives about
            // 1.78.
            if (videoSize.width > 0 && videoSize.height > 0) {
                _videoAspect.value = videoSize.width.toFloat() / videoSize.height
            }
        }

        // Rebuilds the audio list by flattening every audio group into one index space.
        override fun onTracksChanged(tracks: Tracks) {
            val names = ArrayList<String>()
            audioRefs = emptyList()
            val refs = ArrayList<Pair<Int, Int>>()
            val langs = ArrayList<String>()
            var selected = 0
            // g counts audio groups only, the same filter applyAudioSelection uses to look the
            // group up again.
            for ((g, group) in tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.withIndex()) {
                for (t in 0 until group.length) {
                    val format = group.getTrackFormat(t)
                    // refs.size is the flat index this track is about to get, so the stream's
                    // language list is matched by position.
                    val lang = format.language?.takeIf { it.isNotBlank() }
                        ?: streamAudioLangs.getOrNull(refs.size) ?: ""
                    langs.add(lang)
                    // Label order: the format's own label, then the language's display name, then
                    // "Audio N" numbered from 1.
                    val label = format.label
                        ?: lang.takeIf { it.isNotBlank() }?.let { langName(it) }
                        ?: AppLanguage.str(R.string.coreplayer_audio_n, refs.size + 1)
                    names.add(label)
                    if (group.isTrackSelected(t)) selected = refs.size
                    refs.add(g to t)
                }
            }
            audioRefs = refs
            audioLangs = langs
            val mux = muxAudioLangs
            // TS con varias pistas de audio remuxeadas a una sola: se listan los idiomas del PMT.
            if (mux.size > 1 && refs.size <= 1) {
                val real = langs.firstOrNull() ?: ""
                names.clear()
                for ((i, lang) in mux.withIndex()) {
                    var name = lang.takeIf { it.isNotBlank() }?.let { langName(it) }
                        ?: AppLanguage.str(R.string.coreplayer_audio_n, i + 1)
                    val dupes = mux.take(i).count { it.equals(lang, ignoreCase = true) }
                    if (dupes > 0) name = "$name ${dupes + 1}"
                    names.add(name)
                }
                langs.clear()
                langs.addAll(mux)
                audioLangs = langs
                _audioTracks.value = names
                // The one real track is whatever chooseMuxAudio picked, so the selection shown is
                // muxAudioIndex.
                _selectedAudio.value = muxAudioIndex
                Log.i(
                    TAG,
                    "pistas: audio=$names langs=$langs (mux sel=$muxAudioIndex, real=$real) subs=" +
                        "${_subtitleTracks.value} (sel=${_selectedSubtitle.value})"
                )
                // Returns early so the preference logic below never overrides the mux choice.
                return
            }
            // Until the user picks, the stored language preference wins. The override is posted to
            // a later main-loop pass instead of being applied inside this callback, and the
            // published index changes right away.
            if (!userPickedAudio) {
                val preferred = preferredAudioIndex(names, langs)
                if (preferred >= 0 && preferred != selected) {
                    main.post { applyAudioSelection(preferred) }
                    selected = preferred
                }
            }
            _audioTracks.value = names
            _selectedAudio.value = selected
            Log.i(
                TAG,
                "pistas: audio=$names langs=$langs (sel=$selected) subs=${_subtitleTracks.value} " +
                    "(sel=${_selectedSubtitle.value})"
            )
        }

        override fun onCues(cues: List<Cue>) {
            // Text cues rendered by the player itself are joined one per line. A blank result is
            // published as null.
            _subtitleCue.value = cues.joinToString("\n") { it.text?.toString() ?: "" }.trim().ifEmpty { null }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            _buffering.value = playbackState == Player.STATE_BUFFERING
            if (playbackState == Player.STATE_READY) {
                _videoReady.value = true
            }
            if (playbackState == Player.STATE_ENDED) {
                // A stitched live stream that reaches the end is treated as cut by the origin and
                // reopened.
                reconnectLiveIfCut()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Walks the whole cause chain for a codec exception whose message mentions an obsolete
            // or non-initialized surface.
            val obsoleteSurface = generateSequence(error.cause) { it.cause }.any { e ->
                e is MediaCodec.CodecException &&
                    (e.message?.contains("obsolete") == true || e.message?.contains("non-initialized") == true)
            }
            val stream = lastStream
            // Reloads only while a surface exists, the failing stream is still the current
            // channel, and fewer than 3 such reloads have happened since play.
            if (obsoleteSurface && surface != null && stream != null && currentId == stream.channelId &&
                surfaceRecoveries < 3
            ) {
                surfaceRecoveries++
                val at = player?.currentPosition?.takeIf { it > 0L } ?: _progress.value.positionMs
                val play = player?.playWhenReady ?: false
                Log.i(TAG, "surface obsoleto con pantalla viva \u2192 recargo en $at ms (play=$play)")
                main.removeCallbacks(stuckWatchdog)
                playInternal(stream, at, play)
                return
            }
            // Any other obsolete-surface error (no surface, another channel or retries used up)
            // stops the player without publishing an error.
            if (obsoleteSurface) {
                Log.i(TAG, "surface obsoleto al salir del player \u2192 ignorado")
                main.removeCallbacks(stuckWatchdog)
                player?.stop()
                surface = null
                _buffering.value = false
                _playbackError.value = null
                return
            }
            val codecError = generateSequence(error.cause) { it.cause }.any { it is MediaCodec.CodecException }
            val retryStream = lastStream
            // With no surface nothing is on screen, so the error is swallowed and the player
            // stopped.
            if (surface == null) {
                Log.i(TAG, "error sin pantalla \u2192 ignorado: $error")
                main.removeCallbacks(stuckWatchdog)
                player?.stop()
                _buffering.value = false
                _playbackError.value = null
                return
            }
            // The first codec failure per play call rebuilds the player with software decoders
            // first after 500 ms, at the current position.
            if (codecError && !forceSoftwareDecode && retryStream != null) {
                forceSoftwareDecode = true
                val at = player?.currentPosition ?: 0L
                Log.i(TAG, "decoder HW fall\u00f3 \u2192 reintento con decoder software en $at ms: $error")
                _buffering.value = true
                postRetry(500L) { playInternal(retryStream, at) }
                return
            }
            // Counted as a load error if the direct cause is an IOException or the code is one of
            // three I/O codes.
            val loadError = error.cause is IOException ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            val loadStream = lastStream
            // Up to 5 reloads at the current position before giving up. Each reload goes through
            // postRetry and is dropped if the stream or surface changed.
            if (loadError && loadStream != null && seekRecoveries < 5) {
                seekRecoveries++
                val at = player?.currentPosition ?: 0L
                Log.i(TAG, "error de carga (intento $seekRecoveries) \u2192 recargo en $at ms en vez de cortar: $error")
                _buffering.value = true
                val revalidator = streamRevalidator
                // For live playback with a revalidator, the revalidator runs in a coroutine after
                // 1.5 s and the engine does not reload by itself.
                if (revalidator != null && NowPlaying.current is NowPlaying.Live) {
                    main.postDelayed({ GlobalScope.launch { revalidator() } }, 1500L)
                    return
                }
                postRetry(1500L) { playInternal(loadStream, at) }
                return
            }
            // Terminal case: cancel the watchdog, log every cause and publish the "channel
            // unavailable" message.
            main.removeCallbacks(stuckWatchdog)
            Log.i(TAG, "onPlayerError \u2192 Canal no disponible: $error")
            var cause = error.cause
            while (cause != null) {
                Log.i(TAG, "  caused by: $cause")
                cause = cause.cause
            }
            _playbackError.value = AppLanguage.str(R.string.coreplayer_channel_unavailable)
        }
    }

    // Sin primer frame tras 25 s: si tampoco hay descarga ni buffer, se da el canal por caído.
    private val stuckWatchdog = object : Runnable {
        override fun run() {
            // Nothing to do once a frame has rendered or an error is already shown.
            if (_videoReady.value || _playbackError.value != null) return
            val bytes = byteCounter.get()
            val p = player
            val buffered = if (p != null) p.bufferedPosition - p.currentPosition else 0L
            // Failure needs a whole 25 s window with no new bytes and nothing buffered.
            if (bytes == watchdogBytes && buffered <= 0L) {
                Log.i(TAG, "watchdog 25s sin frame, sin descarga y sin buffer \u2192 Canal no disponible")
                _playbackError.value = AppLanguage.str(R.string.coreplayer_channel_unavailable)
                return
            }
            Log.i(TAG, "watchdog: sin frame pero vivo (+${bytes - watchdogBytes}B, buffer ${buffered}ms) \u2192 m\u00e1s margen")
            // Any progress rebases the byte snapshot and grants another 25 s.
            watchdogBytes = bytes
            main.postDelayed(this, 25000L)
        }
    }

    /**
     * Times of live reopenings. Entries older than 60 s are dropped before each check, giving a
     * sliding one-minute window.
     */
    private val liveReconnects = ArrayDeque<Long>()

    // Muestra el cue del subtítulo externo elegido según la posición actual.
    private val subtitleTick = object : Runnable {
        override fun run() {
            val p = player
            val sel = _selectedSubtitle.value
            // Selection 0 means off, and selection n reads cue list n − 1. Before parsing finishes
            // the list is missing and the cue becomes null.
            if (p != null && sel > 0) {
                val cues = subCues.get().getOrNull(sel - 1)
                val pos = p.currentPosition
                // The last cue in file order with start ≤ position < end is shown.
                val cue = cues?.lastOrNull { pos >= it.startMs && pos < it.endMs }
                _subtitleCue.value = cue?.text
            } else if (sel == 0 && _subtitleCue.value != null) {
                _subtitleCue.value = null
            }
            main.postDelayed(this, 250L)
        }
    }

    /**
     * Captures the generation now. The block runs only if no play, stop or clearSurface happened
     * meanwhile and a surface is still set.
     */
    private fun postRetry(delayMs: Long, block: () -> Unit) {
        val gen = generation
        main.postDelayed({
            if (gen == generation && surface != null) {
                block()
            } else {
                Log.i(TAG, "reintento diferido descartado (stream viejo o sin pantalla)")
            }
        }, delayMs)
    }

    /**
     * Called with the PMT audio languages of a multi-audio TS. Blank entries are filled from the
     * stream's languages by position. The choice is the forced index if in range, else the
     * preferred language, else 0. With 2 languages, forced 1 gives 1, while forced 5 falls through
     * to the preference.
     */
    internal fun chooseMuxAudio(pmtLangs: List<String>): Int {
        val langs = pmtLangs.mapIndexed { i, lang ->
            if (lang.isBlank()) streamAudioLangs.getOrNull(i) ?: "" else lang
        }
        val chosen = forcedMuxAudio.takeIf { it >= 0 && it < langs.size }
            ?: preferredAudioIndex(langs, langs).takeIf { it >= 0 }
            ?: 0
        muxAudioLangs = langs
        muxAudioIndex = chosen
        return chosen
    }

    override val subtitleSize: StateFlow<Int> get() = _subtitleSize
    /**
     * The new size is published and saved to preferences in one step.
     */
    override fun setSubtitleSize(index: Int) { _subtitleSize.value = index; prefs.edit().putInt("sub_size", index).apply() }

    override fun setVolume(v: Float) {
        // Clamped to 0..1. The flow is updated even when a remote target takes the value, so the
        // next local player starts at this volume.
        val nv = v.coerceIn(0f, 1f)
        _volume.value = nv
        val r = remote
        if (r != null) {
            r.setVolume(nv)
            return
        }
        main.post { player?.volume = nv }
    }

    override fun clearError() {
        _playbackError.value = null
    }

    // El origen cortó un vivo cosido: se reabre, con un tope de 12 reaperturas por minuto.
    private fun reconnectLiveIfCut() {
        val stream = lastStream ?: return
        // Applies only to stitched streams with a surface that are still the current channel.
        if (stream.stitchUrls.isEmpty() || surface == null || currentId != stream.channelId) return
        val now = SystemClock.elapsedRealtime()
        while (liveReconnects.isNotEmpty() && now - liveReconnects.first() > 60000L) {
            liveReconnects.removeFirst()
        }
        // A 13th reopening within one minute gives up and shows the error instead.
        if (liveReconnects.size >= 12) {
            Log.i(TAG, "en vivo cortado: tope de reaperturas \u2192 Canal no disponible")
            _playbackError.value = AppLanguage.str(R.string.coreplayer_channel_unavailable)
            return
        }
        liveReconnects.addLast(now)
        Log.i(TAG, "en vivo cortado por el origen \u2192 reabro (${liveReconnects.size}/min)")
        _buffering.value = true
        val gen = generation
        // Posted and rechecked, so a play or stop in between (new generation or a different
        // lastStream) cancels the reopen.
        main.post {
            if (gen == generation && lastStream === stream) {
                playInternal(stream, 0L)
            }
        }
    }

    /**
     * Resets all per-play retry state and bumps the generation so retries left from the previous
     * stream are dropped. The load itself runs on the main thread.
     */
    override fun play(stream: StreamInfo) {
        forceSoftwareDecode = false
        generation++
        seekRecoveries = 0
        surfaceRecoveries = 0
        forcedMuxAudio = -1
        muxAudioLangs = emptyList()
        externalProgress = null
        main.post { playInternal(stream, 0L) }
    }

    /**
     * Releases the old player and builds a new one every time. startAtMs 0 means a fresh start
     * that clears progress, aspect and track lists, while a positive value reloads the same stream
     * and keeps them.
     */
    private fun playInternal(stream: StreamInfo, startAtMs: Long, autoPlay: Boolean = true) {
        lastStream = stream
        _playbackError.value = null
        releaseQuietly()
        currentId = stream.channelId
        streamAudioLangs = stream.audioLangs
        _videoReady.value = false
        _bandwidthBps.value = 0L
        _playbackError.value = null
        if (startAtMs == 0L) {
            _progress.value = PlayerProgress()
            _videoAspect.value = null
            _audioTracks.value = emptyList()
            _subtitleTracks.value = listOf(AppLanguage.str(R.string.coreplayer_subs_off))
            _selectedAudio.value = 0
            _selectedSubtitle.value = 0
        }
        _subtitleCue.value = null
        // The User-Agent comes from the stream headers or a fixed default. Every other header
        // except Host is sent on each request, with 8 s connect and read timeouts and
        // cross-protocol redirects allowed.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(stream.headers["User-Agent"] ?: "PrivoNia")
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)
            .setDefaultRequestProperties(stream.headers.filterKeys { !it.equals("Host", ignoreCase = true) })
            .setAllowCrossProtocolRedirects(true)
        // resolveUri may swap the URL authority per the stream's hostOverrides.
        val item = MediaItem.Builder().setUri(resolveUri(stream)).build()
        val counting = CountingDataSource.Factory(http, byteCounter)
        val url = stream.playlistUrl
        val source: MediaSource =
            if (!url.contains(".m3u8") && (url.endsWith(".ts") || url.contains("127.0.0.1"))) {
                val factory = if (stream.stitchUrls.isNotEmpty()) {
                    CountingDataSource.Factory(StitchedTsDataSource.Factory(http, stream.stitchUrls), byteCounter)
                } else {
                    counting
                }
                ProgressiveMediaSource.Factory(factory)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
                    .createMediaSource(item)
            } else if (url.contains(".mpd")) {
                DashMediaSource.Factory(counting)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
                    .createMediaSource(item)
            } else {
                HlsMediaSource.Factory(counting)
                    .setExtractorFactory(MultiAudioHlsExtractorFactory(::chooseMuxAudio))
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
                    .createMediaSource(item)
            }
        // Resets subtitle cues and starts parsing this stream's external subtitles.
        loadSidecarSubs(stream.subtitles)
        trackSelector?.let { selector ->
            selector.setParameters(selector.parameters.buildUpon().setRendererDisabled(3, true).build())
        }
        // Restarts the 250 ms subtitle tick so only one instance is queued.
        main.removeCallbacks(subtitleTick)
        main.postDelayed(subtitleTick, 250L)
        // A new selector per load, preferring these audio languages in the order given.
        val selector = DefaultTrackSelector(context)
        selector.setParameters(
            selector.buildUponParameters().setPreferredAudioLanguages("spa", "es", "por", "eng")
                .setRendererDisabled(3, true)
                .build()
        )
        trackSelector = selector
        // Buffer sizes in ms: minimum 15000, maximum 45000, 2500 before starting and 5000 after a
        // rebuffer.
        val control = DefaultLoadControl.Builder().setBufferDurationsMs(15000, 45000, 2500, 5000).build()
        // Renderers are built now, so the current forceSoftwareDecode value decides decoder order
        // for this player.
        val exo = ExoPlayer.Builder(context, softwareFirstRenderers())
            .setTrackSelector(selector)
            .setLoadControl(control)
            .build()
        exo.addListener(playerListener)
        exo.volume = _volume.value
        exo.setMediaSource(source)
        exo.prepare()
        exo.playWhenReady = autoPlay
        player = exo
        // Reattaches the surface that outlived the previous player, if any.
        surface?.let { exo.setVideoSurface(it) }
        if (startAtMs > 0L) {
            // seekReporter hears the position before the seek is issued.
            seekReporter?.invoke(startAtMs)
            exo.seekTo(startAtMs)
        }
        // Restarts the progress ticker and watchdog from fresh baselines for this player.
        main.removeCallbacks(speedTicker)
        lastBytes = byteCounter.get()
        main.post(speedTicker)
        main.removeCallbacks(stuckWatchdog)
        watchdogBytes = byteCounter.get()
        main.postDelayed(stuckWatchdog, 25000L)
    }

    override fun pause() {
        val r = remote
        if (r != null) {
            r.pause()
            return
        }
        main.post { player?.pause() }
    }

    /**
     * On the main thread: if the player sits idle while this channel is loaded and not handed off,
     * it is rebuilt at the last known position. Otherwise playback simply continues.
     */
    override fun resume() {
        val r = remote
        if (r != null) {
            r.resume()
            return
        }
        main.post {
            val p = player
            val stream = lastStream
            if (p != null && p.playbackState == Player.STATE_IDLE && stream != null &&
                currentId == stream.channelId && externalProgress == null
            ) {
                val at = p.currentPosition.takeIf { it > 0L } ?: _progress.value.positionMs
                Log.i(TAG, "play con player parado \u2192 recargo en $at ms")
                playInternal(stream, at)
            } else {
                p?.play()
            }
        }
    }

    override fun setRemote(target: RemoteTarget?) {
        remote = target
    }

    /**
     * Stops but keeps the player. Clearing currentId makes currentStream() return null and stops
     * the recovery paths from acting on this stream.
     */
    override fun stop() {
        generation++
        externalProgress = null
        main.post {
            main.removeCallbacks(stuckWatchdog)
            player?.stop()
            player?.clearMediaItems()
            currentId = null
            _videoReady.value = false
        }
    }

    /**
     * Checked on the main thread after earlier posts, so it only stops the channel if that channel
     * is still the one loaded.
     */
    override fun stopIfCurrent(channelId: String) {
        main.post {
            if (currentId != channelId) return@post
            main.removeCallbacks(stuckWatchdog)
            generation++
            externalProgress = null
            player?.stop()
            player?.clearMediaItems()
            currentId = null
            _videoReady.value = false
        }
    }

    override fun release() {
        main.post { releaseQuietly() }
    }

    /**
     * A non-Surface argument is stored as null. Passing the same Surface again detaches and
     * reattaches it to force the video to reconnect. The field changes at once, while the player
     * update is posted.
     */
    override fun setSurface(any: Any?) {
        val current = surface
        val same = current != null && current === any
        surface = any as? Surface
        main.post {
            val p = player ?: return@post
            if (same) {
                Log.i(TAG, "mismo surface recreado \u2192 reconecto video")
                p.clearVideoSurface()
            }
            p.setVideoSurface(surface)
        }
    }

    /**
     * Bumps the generation so pending retries are dropped. With no surface, errors are then
     * swallowed instead of reloaded.
     */
    override fun clearSurface() {
        generation++
        surface = null
        main.post { player?.clearVideoSurface() }
    }

    /**
     * Ignored unless the surface being released is the current one, so releasing an older surface
     * after a new one was set changes nothing.
     */
    override fun releaseSurface(any: Any) {
        if (surface === any) {
            clearSurface()
        }
    }

    override fun currentChannelId(): String? = currentId

    /**
     * Null once stopped, although lastStream itself is kept.
     */
    override fun currentStream(): StreamInfo? = if (currentId != null) lastStream else null

    /**
     * -1 unless the stream is a multi-audio TS.
     */
    override fun muxAudioIndex(): Int = if (muxAudioLangs.size > 1) muxAudioIndex else -1

    /**
     * Playback continues elsewhere. The local player is stopped but not released, and progress now
     * comes from the supplier.
     */
    override fun handOff(positionMs: Long, progress: () -> PlayerProgress) {
        externalProgress = progress
        main.post {
            main.removeCallbacks(stuckWatchdog)
            player?.stop()
        }
        seekReporter?.invoke(positionMs.coerceAtLeast(0L))
    }

    /**
     * Does nothing unless handed off. Otherwise it re-prepares the same player and seeks to the
     * returned position.
     */
    override fun takeBack(positionMs: Long) {
        if (externalProgress == null) return
        externalProgress = null
        val at = positionMs.coerceAtLeast(0L)
        seekReporter?.invoke(at)
        main.post {
            player?.let {
                it.prepare()
                it.seekTo(at)
                it.play()
                main.removeCallbacks(stuckWatchdog)
                watchdogBytes = byteCounter.get()
                main.postDelayed(stuckWatchdog, 25000L)
            }
        }
    }

    /**
     * Cancels the progress ticker and watchdog, then releases the player. Every playInternal call
     * runs this first.
     */
    private fun releaseQuietly() {
        main.removeCallbacks(speedTicker)
        main.removeCallbacks(stuckWatchdog)
        player?.release()
        player = null
        currentId = null
    }

    override fun seekTo(positionMs: Long) {
        val r = remote
        if (r != null) {
            r.seekTo(positionMs.coerceAtLeast(0L))
            return
        }
        // A user seek gives load errors five fresh reload attempts.
        seekRecoveries = 0
        seekReporter?.invoke(positionMs.coerceAtLeast(0L))
        main.post { player?.seekTo(positionMs.coerceAtLeast(0L)) }
    }

    override fun setSpeed(speed: Float) {
        // Speed is limited to 0.5–2.0.
        main.post { player?.setPlaybackSpeed(speed.coerceIn(0.5f, 2.0f)) }
    }

    /**
     * Applied only if the same playlist is still loaded. Extra tracks are deduplicated by URL, and
     * the whole list is reloaded, so all tracks are reparsed and the selection is recomputed from
     * the preference.
     */
    override fun addSubtitles(playlistUrl: String, extra: List<SubtitleTrack>) {
        main.post {
            val stream = lastStream ?: return@post
            if (stream.playlistUrl != playlistUrl) return@post
            val known = stream.subtitles.map { it.url }.toSet()
            val fresh = extra.filter { it.url !in known }
            if (fresh.isEmpty()) return@post
            val updated = stream.copy(subtitles = stream.subtitles + fresh)
            lastStream = updated
            loadSidecarSubs(updated.subtitles)
        }
    }

    /**
     * Clears parsed cues first so nothing stale shows. The initial selection follows the stored
     * sub_pref, or the app language when none is stored, matched by equality or Langs.matches.
     * "off" keeps 0.
     */
    private fun loadSidecarSubs(subs: List<SubtitleTrack>) {
        val pending: List<List<SrtCue>> = ArrayList()
        subCues.set(pending)
        if (subs.isEmpty()) {
            _subtitleTracks.value = listOf(AppLanguage.str(R.string.coreplayer_subs_off))
            _selectedSubtitle.value = 0
            return
        }
        subLangs = subs.map { it.language ?: "" }
        _subtitleTracks.value = listOf(AppLanguage.str(R.string.coreplayer_subs_off)) +
            subs.mapIndexed { i, track ->
                track.language?.let { langName(it) } ?: AppLanguage.str(R.string.coreplayer_subtitle_n, i + 1)
            }
        val pref = prefs.getString("sub_pref", null) ?: AppLanguage.current(context)
        var selected = 0
        if (pref != "off") {
            val idx = subLangs.indexOfFirst { it.equals(pref, ignoreCase = true) || Langs.matches(it, pref) }
            if (idx >= 0) selected = idx + 1
        }
        _selectedSubtitle.value = selected
        // Descarga y parseo de los SRT fuera del hilo principal.
        Thread {
            // A failed download or parse becomes an empty list, so indices stay aligned with
            // subtitleTracks. The result is published once, after all tracks finish.
            val parsed = subs.map { track ->
                runCatching { parseSrt(String(URI(track.url).toURL().readBytes(), Charsets.UTF_8)) }
                    .getOrElse { e ->
                        Log.i(TAG, "subtitulo no parseado: $e")
                        emptyList()
                    }
            }
            subCues.compareAndSet(pending, parsed)
            Log.i(TAG, "subtitulos parseados: ${parsed.map { it.size }} cues")
        }.start()
    }

    /**
     * Finds every timing line in the text. A cue's body is the text between its timing line and
     * the next one. Fractions are padded or cut to 3 digits: "00:01:02,5" gives 60000 + 2000 + 500
     * = 62500 ms, and "1234" counts as 123.
     */
    private fun parseSrt(text: String): List<SrtCue> {
        val out = ArrayList<SrtCue>()
        val src = text.replace("\r\n", "\n").replace('\r', '\n')
        val matches = Regex("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)[^\\n]*")
            .findAll(src).toList()
        for ((idx, m) in matches.withIndex()) {
            val (h1, m1, s1, ms1, h2, m2, s2, ms2) = m.destructured
            val start = h1.toLong() * 3600000 + m1.toLong() * 60000 + s1.toLong() * 1000 +
                ms1.padEnd(3, '0').take(3).toLong()
            val end = h2.toLong() * 3600000 + m2.toLong() * 60000 + s2.toLong() * 1000 +
                ms2.padEnd(3, '0').take(3).toLong()
            // The last cue's body runs to the end of the text.
            val bodyEnd = matches.getOrNull(idx + 1)?.range?.first ?: src.length
            var lines = src.substring(m.range.last + 1, bodyEnd).lines().map { it.trim() }.filter { it.isNotEmpty() }
            // La última línea numérica es el índice del cue siguiente.
            if (idx + 1 < matches.size) {
                val last = lines.lastOrNull()
                if (last != null && last.all { it.isDigit() }) {
                    lines = lines.dropLast(1)
                }
            }
            // Removes HTML-like tags and {\…} override blocks. Cues left empty are dropped.
            val body = Regex("</?[a-zA-Z][^>]*>|\\{\\\\[^}]*\\}").replace(lines.joinToString("\n"), "").trim()
            if (body.isNotEmpty()) {
                out.add(SrtCue(start, end, body))
            }
        }
        return out
    }

    override fun selectAudioTrack(index: Int) {
        // From here on the automatic language preference no longer applies.
        userPickedAudio = true
        // The chosen track's language is saved as audio_pref when it maps to a non-blank code.
        val code = audioLangs.getOrNull(index)
            ?.takeIf { it.isNotBlank() }
            ?.let { Langs.code(it) }
            ?.takeIf { it.isNotBlank() }
        if (code != null) {
            prefs.edit().putString("audio_pref", code).apply()
        }
        // In mux mode the pick is remembered in forcedMuxAudio so chooseMuxAudio uses it. While
        // handed off only the index is recorded, and otherwise the stream is reopened at the
        // current position. Picking the current index only shows it as selected (the loader may
        // already have picked it by the preference saved above).
        if (muxAudioLangs.size > 1 && index >= 0 && index < muxAudioLangs.size) {
            if (index == muxAudioIndex) { _selectedAudio.value = index; return }
            forcedMuxAudio = index
            if (externalProgress != null) {
                muxAudioIndex = index
                _selectedAudio.value = index
                return
            }
            // El audio remuxeado solo cambia reabriendo el stream en la misma posición.
            main.post {
                val stream = lastStream ?: return@post
                val at = player?.currentPosition ?: 0L
                _selectedAudio.value = index
                seekRecoveries = 0
                seekReporter?.invoke(at.coerceAtLeast(0L))
                playInternal(stream, at)
            }
            return
        }
        // A normal track is switched with a selector override on the main thread.
        main.post { applyAudioSelection(index) }
    }

    /**
     * The stored preference defaults to "es", and blank values or ones starting with "Audio " also
     * fall back to "es". The result is the first index whose language or label matches, or -1 if
     * none does.
     */
    private fun preferredAudioIndex(labels: List<String>, langs: List<String>): Int {
        val stored = prefs.getString("audio_pref", "es") ?: "es"
        val pref = if (stored.isNotBlank() && !stored.startsWith("Audio ")) stored else "es"
        val want = Langs.code(pref).ifEmpty { "spa" }
        return labels.indices.firstOrNull { i ->
            Langs.matches(langs.getOrNull(i) ?: "", want) || Langs.matches(labels.getOrNull(i) ?: "", want)
        } ?: -1
    }

    /**
     * Uses audioRefs to find the group among audio-type groups, the same filter as
     * onTracksChanged. Any missing piece leaves the selection unchanged. The audio override
     * replaces any earlier one.
     */
    private fun applyAudioSelection(index: Int) {
        val selector = trackSelector ?: return
        val ref = audioRefs.getOrNull(index) ?: return
        val groups = player?.currentTracks?.groups ?: return
        val group = groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(ref.first) ?: return
        selector.setParameters(
            selector.parameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(ref.second)))
                .build()
        )
        _selectedAudio.value = index
    }

    override fun selectSubtitleTrack(index: Int) {
        _selectedSubtitle.value = index
        val pref = if (index > 0) subLangs.getOrNull(index - 1) ?: "" else "off"
        prefs.edit().putString("sub_pref", pref).apply()
    }

    /**
     * Only the first three characters, lowercased, are compared. Unknown tags come back unchanged,
     * so "en-US" (read as "en-") is returned as "en-US". Blank and "und" map to the localized
     * original-language label.
     */
    private fun langName(tag: String): String = when (tag.take(3).lowercase(Locale.ROOT)) {
        "", "und" -> AppLanguage.str(R.string.coreplayer_lang_original)
        "ar", "ara" -> "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"
        "de", "ger" -> "Deutsch"
        "en", "eng" -> "English"
        "es", "spa" -> "Espa\u00f1ol"
        "fr", "fre" -> "Fran\u00e7ais"
        "hi", "hin" -> "\u0939\u093f\u0928\u094d\u0926\u0940"
        "it", "ita" -> "Italiano"
        "ja", "jpn" -> "\u65e5\u672c\u8a9e"
        "ko", "kor" -> "\ud55c\uad6d\uc5b4"
        "pl", "pol" -> "Polski"
        "pt", "por" -> "Portugu\u00eas"
        "ru", "rus" -> "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"
        "th", "tha" -> "\u0e44\u0e17\u0e22"
        "tr", "tur" -> "T\u00fcrk\u00e7e"
        "uk", "ukr" -> "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430"
        "zh", "chi", "zho" -> "\u4e2d\u6587"
        else -> tag
    }

    // En emuladores o tras un fallo del decoder HW se prefieren los decoders software.
    private fun softwareFirstRenderers(): RenderersFactory {
        val factory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        val hardware = Build.HARDWARE
        // Emulators are recognized by hardware name or a fingerprint starting with "generic".
        val emulator = hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("emu64") ||
            Build.FINGERPRINT.startsWith("generic")
        if (!emulator && !forceSoftwareDecode) {
            return factory
        }
        // false sorts before true, so software decoders are tried first. Hardware decoders stay in
        // the list as fallbacks because decoder fallback is enabled.
        return factory.setMediaCodecSelector { mimeType, secure, tunneling ->
            MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling).sortedBy { it.hardwareAccelerated }
        }
    }

    /**
     * If the URL's host has an entry in hostOverrides, that value replaces the whole authority.
     * Otherwise the parsed URL is returned as is.
     */
    private fun resolveUri(stream: StreamInfo): Uri {
        val uri = Uri.parse(stream.playlistUrl)
        val host = uri.host ?: return uri
        val authority = stream.hostOverrides[host] ?: return uri
        return uri.buildUpon().authority(authority).build()
    }

    /**
     * Times are in milliseconds, and the end is exclusive as subtitleTick compares it.
     */
    private data class SrtCue(val startMs: Long, val endMs: Long, val text: String)
}
