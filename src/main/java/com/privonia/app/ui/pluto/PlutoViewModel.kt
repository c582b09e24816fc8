package com.privonia.app.ui.pluto

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.live.CollapseStore
import com.privonia.data.repository.PlutoCatalog
import com.privonia.domain.model.Channel
import com.privonia.domain.usecase.PlayChannel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Estado de la pestaña Pluto TV: obtiene el catálogo al entrar, lo agrupa por categoría y
 *  reproduce los canales. */
@HiltViewModel
class PlutoViewModel @Inject constructor(
    private val playChannel: PlayChannel,
    private val catalog: PlutoCatalog,
    private val collapseStore: CollapseStore,
) : ViewModel() {

    /** Grupos por categoría, recalculados al cambiar el catálogo. */
    val groups: StateFlow<List<ChannelGroup>> = catalog.observe()
        .map { categories -> buildPlutoGroups(categories) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val currentChannel = MutableStateFlow<Channel?>(null)

    /** Ids de categorías plegadas. Arranca vacío y se rellena tras cargar el catálogo. */
    val collapsed = MutableStateFlow<Set<String>>(emptySet())

    init {
        viewModelScope.launch {
            catalog.load()
            // Read only after load() returns, so all groups show expanded until the catalog has
            // loaded.
            collapsed.value = collapseStore.collapsedIds()
        }
    }

    fun toggleCategory(id: Long) {
        collapseStore.toggle(id)
        // Re-read from the store so the flow mirrors its state instead of a locally computed set.
        collapsed.value = collapseStore.collapsedIds()
    }

    /**
     * Marca el canal como actual y lo reproduce.
     */
    fun play(channel: Channel) {
        // Set before launching, so the channel shows as current at once, even if playback then
        // fails or times out.
        currentChannel.value = channel
        viewModelScope.launch {
            // Tope de 90 s; los fallos (incluido el timeout) se ignoran, salvo la cancelación.
            try {
                withTimeoutOrNull(90_000) { playChannel.invoke(channel) }
            } catch (e: Throwable) {
                // Cancellation is rethrown so clearing the ViewModel still stops the coroutine. A
                // nested timeout's TimeoutCancellationException is swallowed like any playback
                // failure.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
            }
        }
    }
}
