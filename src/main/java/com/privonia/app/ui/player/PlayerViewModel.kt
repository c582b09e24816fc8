package com.privonia.app.ui.player

import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.Context
import android.util.Log

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.privonia.app.R
import com.privonia.app.ui.common.InlinePreview
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.buildChannelGroups
import com.privonia.app.ui.live.LastLiveStore
import com.privonia.app.ui.mundo.buildMundoGroups
import com.privonia.app.ui.pluto.buildPlutoGroups
import com.privonia.app.ui.ultra.buildUltraGroups
import com.privonia.data.repository.LiveCategoryCatalog
import com.privonia.data.repository.MundoCatalog
import com.privonia.data.repository.MundoStreamRepository
import com.privonia.data.repository.PlutoCatalog
import com.privonia.data.repository.PlutoStreamRepository
import com.privonia.data.repository.UltraCatalog
import com.privonia.data.repository.UltraStreamRepository
import com.privonia.data.session.EngineDiag
import com.privonia.data.session.LogShipper
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlayUnavailableException
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.usecase.PlayChannel

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

@HiltViewModel
class PlayerViewModel @Inject constructor(
    savedState: SavedStateHandle,
    @ApplicationContext private val context: Context,
    private val categoryCatalog: LiveCategoryCatalog,
    private val mundoCatalog: MundoCatalog,
    private val plutoCatalog: PlutoCatalog,
    private val ultraCatalog: UltraCatalog,
    private val playChannel: PlayChannel,
    val player: PlayerEngine,
    private val lastLive: LastLiveStore
) : ViewModel() {

    /**
     * A missing id becomes "", which the init block reports as channel not found when no catalog
     * returns a channel for it.
     */
    private val channelId: String = savedState["channelId"] ?: ""

    val channel = MutableStateFlow<Channel?>(null)
    val stream = MutableStateFlow<StreamInfo?>(null)
    val error = MutableStateFlow<String?>(null)
    val playing = MutableStateFlow(true)
    val videoAspect = player.videoAspect
    val scale = MutableStateFlow(VideoScale.FIT)
    fun setScale(value: VideoScale) { scale.value = value }

    private var playJob: Job? = null

    init {
        viewModelScope.launch {
            // Se busca el canal en cada catálogo, en orden.
            val ch = categoryCatalog.channelById(channelId)
                ?: mundoCatalog.channelById(channelId)
                ?: plutoCatalog.channelById(channelId)
                ?: ultraCatalog.channelById(channelId)
            channel.value = ch
            if (ch == null) {
                error.value = AppLanguage.str(R.string.player_channel_not_found)
                return@launch
            }
            // Grilla de zap en paralelo: no bloquea el arranque del stream.
            launch { runCatching { loadGroup() } }
            // Si el motor ya está con este canal, no re-navegar:
            // reanudar continúa desde donde quedó.
            if (player.currentChannelId() == channelId) {
                player.resume()
            } else {
                startPlay(ch)
            }
        }
        // Errores asíncronos de reproducción: un reintento automático y, si vuelve a
        // fallar, se muestra el error y se auto-envía el log.
        viewModelScope.launch {
            player.playbackError.collect { msg ->
                if (msg == null) return@collect
                // There is one automatic retry per channel, shared with the first-byte watchdog.
                // Only switchTo resets it; reload does not, so a second failure from either path
                // shows the error.
                if (autoRetried) {
                    error.value = msg
                    LogShipper.ship(context, "error-player-live")
                } else {
                    autoRetried = true
                    Log.i("RangerStream", "live: primer fallo → reintento automático ($msg)")
                    // The 1.5 s pause comes before the error is cleared and the channel is
                    // re-played.
                    delay(1500)
                    error.value = null
                    player.clearError()
                    reload()
                }
            }
        }
    }
    /**
     * Kotlin runs this initializer only after the init block above, so a true set by an init
     * coroutine before its first suspension would be reset to false here.
     */
    private var autoRetried = false

    /** Dispositivo TV o de poca RAM: tolera arranques más lentos. */
    private val isSlowDevice: Boolean = EngineDiag.isTvOrLowRam(context)

    val groupChannels = MutableStateFlow<List<Channel>>(emptyList())
    val groupName = MutableStateFlow("")

    /** Arranca el play con guardas: 90s máx (si no, error amigable, no infinito) y captura
     *  cualquier excepción (PlayUnavailableException incluida) como mensaje. */
    private suspend fun playSafe(ch: Channel) {
        try {
            error.value = null
            player.clearError()
            // withTimeoutOrNull returns null on its own 90 s timeout instead of throwing, so a
            // timeout takes the null branch below.
            val s = withTimeoutOrNull(90_000) { playChannel(ch) }
            if (s == null) {
                error.value = AppLanguage.str(R.string.player_channel_unavailable)
            } else {
                stream.value = s
                watchFirstByte()
            }
        } catch (e: Throwable) {
            // Cancelling playJob on a zap must actually stop this attempt. Rethrowing keeps a
            // cancellation from being shown as "channel unavailable". kotlinx
            // CancellationException is this same JVM type.
            if (e is CancellationException) throw e
            error.value = (e as? PlayUnavailableException)?.message
                ?: AppLanguage.str(R.string.player_channel_unavailable)
        }
    }

    /** Vigila que llegue el primer buffer tras un play exitoso. Sin bytes en la ventana
     *  (12s, o 25s en dispositivos lentos) termina el "cargando" eterno con un error claro
     *  en lugar de una pantalla negra infinita. */
    private var firstByteJob: Job? = null
    private fun watchFirstByte() {
        firstByteJob?.cancel()
        firstByteJob = viewModelScope.launch {
            val t0 = System.currentTimeMillis()
            // En STB/low-RAM el primer buffer tarda más: 25s ahí; 12s en celular.
            val timeoutMs = if (isSlowDevice) 25_000L else 12_000L
            // Polls every 500 ms, so at most 24 checks (12 s) or 50 checks (25 s). The first-byte
            // time is therefore only accurate to about 500 ms.
            while (System.currentTimeMillis() - t0 < timeoutMs) {
                if (player.bandwidthBps.value > 0 || player.videoReady.value) {
                    EngineDiag.setFirstByteMs(System.currentTimeMillis() - t0) // dioagnóstico
                    return@launch // llegaron datos
                }
                delay(500)
            }
            // Readiness that arrives during the last delay is caught here and not treated as a
            // failure.
            if (player.videoReady.value) return@launch // pasó justo en el límite
            // Sin bytes en la ventana el stream no arrancó: un reintento automático
            // (reload re-corre el play); si vuelve a fallar, error visible + auto-envío
            // del log — nada de "cargando" sin fin.
            if (!autoRetried) {
                autoRetried = true
                Log.i("RangerStream", "live: sin bytes en ${timeoutMs / 1000}s → reintento automático")
                reload()
                return@launch
            }
            // Segundo fallo: se marca en el diagnóstico y se informa.
            EngineDiag.setFirstByteMs(-2L)
            EngineDiag.setLastError("proxy local sin bytes tras play_url (¿red/P2P bloqueado?)")
            error.value = AppLanguage.str(R.string.player_network_blocking)
            LogShipper.ship(context, "error-live-sin-bytes")
        }
    }

    /** Precarga el grupo del canal actual → el host arma la cola de zap inmediatamente
     *  (no solo cuando se abre la lista). */
    private suspend fun loadGroup() {
        // Gate de adultos: sin el interruptor ON los grupos adultos no aparecen
        // en la lista de grupo ni en el zap.
        val adultOn = context.getSharedPreferences("xt_settings", android.content.Context.MODE_PRIVATE)
            .getBoolean("adult_enabled", false)
        // This shadows the constructor id on purpose. After a zap the group follows the channel
        // now shown.
        val channelId = channel.value?.id ?: this.channelId
        // La lista lateral y el zap salen del lineup del catálogo que corresponde
        // al tipo del id.
        val groups = when {
            MundoStreamRepository.isMundoPlayCode(channelId) ->
                buildMundoGroups(mundoCatalog.observe().first())
            PlutoStreamRepository.isPlutoPlayCode(channelId) ->
                buildPlutoGroups(plutoCatalog.observe().first())
            UltraStreamRepository.isUltraPlayCode(channelId) ->
                buildUltraGroups(ultraCatalog.observe().first(), adult = adultOn)
            else -> buildChannelGroups(categoryCatalog.observe().first { it.isNotEmpty() })
        }
            .filter {
                // The name filter applies to every source, including Ultra, which already received
                // includeAdult. Matching is case-insensitive.
                adultOn || (
                    "adult" !in it.name.lowercase() && "+18" !in it.name.lowercase() &&
                        "18+"  !in it.name.lowercase() && "xxx" !in it.name.lowercase() &&
                        "n-18" !in it.name.lowercase()
                    )
            }
        // If the channel is in no remaining group, for example because it was filtered out, the
        // first group is used. With no groups at all, the list is empty and the name is "".
        val g = groups.firstOrNull { gg -> gg.channels.any { it.id == channelId } }
            ?: groups.firstOrNull()
        groupChannels.value = g?.channels ?: emptyList()
        groupName.value = g?.name ?: ""
    }

    /** Zap real: canal anterior/siguiente en la grilla (arranca el stream de verdad). */
    fun zap(delta: Int) {
        viewModelScope.launch {
            // The parallel preload may not have finished yet, so the group is loaded inline.
            if (groupChannels.value.isEmpty()) loadGroup()
            val list = groupChannels.value
            if (list.isEmpty()) return@launch
            // A channel missing from the list counts as index 0. mod always wraps into range. With
            // size 5, i = 0 and delta -1 gives 4; i = 4 and delta +1 gives 0.
            val i = list.indexOfFirst { it.id == channel.value?.id }.coerceAtLeast(0)
            switchTo(list[(i + delta).mod(list.size)])
        }
    }

    /** Elegir un canal de la lista lateral: igual que [switchTo]. */
    fun play(ch: Channel) = switchTo(ch)

    fun switchTo(ch: Channel) {
        // Selecting the channel already shown does not restart its stream.
        if (ch.id == channel.value?.id) return
        channel.value = ch
        lastLive.save(ch)
        autoRetried = false  // canal nuevo → vuelve a tener su reintento automático
        startPlay(ch)
    }

    /** Arranca (o rearranca) el play cancelando el anterior: zap rápido nunca deja streams
     *  pendientes (que dejarían el canal colgado en "cargando"). */
    private fun startPlay(ch: Channel) {
        // The previous attempt is cancelled first, so at most one playSafe runs at a time.
        playJob?.cancel()
        playJob = viewModelScope.launch { playSafe(ch) }
    }

    /** Reintenta el canal actual — también tras un error de reproducción. */
    fun reload() { channel.value?.let(::startPlay) }

    fun togglePlay() {
        // playing reflects only the calls made here, not the engine's own state.
        if (playing.value) { player.pause(); playing.value = false }
        else { player.resume(); playing.value = true }
    }

    fun onSurfaceReady(surface: Any?) { if (surface == null) player.clearSurface() else player.setSurface(surface) }

    override fun onCleared() {
        // Al salir: si la preview inline del Home tiene este canal, solo se suelta la
        // marca; si no, se detiene el stream solo si sigue siendo el de este reproductor
        // (un reemplazo ya arrancado no se pisa).
        channel.value?.id?.let { id ->
            if (InlinePreview.channelId == id) {
                InlinePreview.channelId = null
            } else {
                InlinePreview.channelId = null
                player.stopIfCurrent(id)
            }
        }
    }
}
