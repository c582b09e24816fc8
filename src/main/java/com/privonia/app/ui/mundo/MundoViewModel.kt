/*
 * Builds the state for a channel-browsing screen: the catalog stream, the grouping mode and a
 * genre map are combined into channel groups, by country or by genre. Startup loads the catalog,
 * then reads the collapsed ids from the store, then fetches genres. Toggling a category writes to
 * the store and then re-reads the whole collapsed set. Playing a channel marks it current at once,
 * then runs the play use case in the background with a time limit.
 */
package com.privonia.app.ui.mundo

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.live.CollapseStore
import com.privonia.data.repository.MundoCatalog
import com.privonia.domain.model.Channel
import com.privonia.domain.usecase.PlayChannel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class MundoViewModel @Inject constructor(
    private val playChannel: PlayChannel,
    private val catalog: MundoCatalog,
    private val collapseStore: CollapseStore,
) : ViewModel() {

    /** Modo activo: por país (default) o por género. */
    val mode = MutableStateFlow(MundoGroupMode.PAIS)

    /** Géneros del catálogo, para el modo GENERO. */
    private val genres = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * The groups are rebuilt whenever any of the three inputs emits. The upstream stays alive for
     * five seconds after the last subscriber leaves, so a quick rotation doesn't restart it, and
     * the list starts empty.
     */
    val groups: StateFlow<List<ChannelGroup>> =
        combine(catalog.observe(), mode, genres) { channels, m, g ->
            when (m) {
                MundoGroupMode.PAIS -> buildMundoGroups(channels)
                // Until init fills genres, this receives an empty map.
                MundoGroupMode.GENERO -> buildMundoGenreGroups(channels, g)
            }
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val currentChannel = MutableStateFlow<Channel?>(null)
    val collapsed = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The steps run in order in one coroutine, so collapsed ids and genres are read only after
     * catalog.load() returns. If load throws, both reads are skipped.
     */
    init {
        viewModelScope.launch {
            catalog.load()
            collapsed.value = collapseStore.collapsedIds()
            genres.value = catalog.genres()
        }
    }

    /** Cambia el modo de agrupación; el stream reconstruye los grupos. */
    fun setMode(m: MundoGroupMode) { mode.value = m }

    /**
     * The set is re-read from the store rather than edited locally, so it always matches what the
     * store reports.
     */
    fun toggleCategory(id: Long) {
        collapseStore.toggle(id)
        collapsed.value = collapseStore.collapsedIds()
    }

    fun play(channel: Channel) {
        // This is set before the launch, so the selection shows even when playback fails or times
        // out.
        currentChannel.value = channel
        viewModelScope.launch {
            try {
                // After 90 seconds the call is dropped and yields null, and that result is not
                // used.
                withTimeoutOrNull(90_000L) { playChannel(channel) }
            } catch (e: Throwable) {
                // Errores y timeouts se ignoran; solo se propaga la cancelación real.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
            }
        }
    }
}
