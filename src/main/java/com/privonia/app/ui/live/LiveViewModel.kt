/*
 * Backs the live-channel screen with channel groups built from the category catalog, the selected
 * channel and the set of collapsed category ids. The init coroutine loads the catalog, then seeds
 * the collapse state from the store. toggleCategory changes the store and reads it back. play
 * records the channel, then runs playback in the ViewModel scope, capped at 90 seconds, and
 * ignores its failures.
 */
package com.privonia.app.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.common.buildChannelGroups
import com.privonia.app.ui.home.liveSection
import com.privonia.data.repository.LiveCategoryCatalog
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

@HiltViewModel
class LiveViewModel @Inject constructor(
    private val playChannel: PlayChannel,
    private val categoryCatalog: LiveCategoryCatalog,
    private val collapseStore: CollapseStore
) : ViewModel() {

    /** Gruppi della sezione "Live", costruiti dalle categorie del catalogo. */
    val groups: StateFlow<List<ChannelGroup>> = categoryCatalog.observe()
        .map { liveSection(buildChannelGroups(it), false) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Set before playback starts, so it keeps the chosen channel even when playback fails or times
     * out.
     */
    val currentChannel = MutableStateFlow<Channel?>(null)

    val collapsed = MutableStateFlow<Set<String>>(emptySet())

    init {
        viewModelScope.launch {
            categoryCatalog.load()
            // Defaults are applied before the first read, so the first collapsed value already
            // includes them.
            collapseStore.applyDefaults()
            collapsed.value = collapseStore.collapsedIds()
        }
    }

    fun toggleCategory(id: Long) {
        collapseStore.toggle(id)
        // collapsed follows the store only when re-read here or in init.
        collapsed.value = collapseStore.collapsedIds()
    }

    fun play(channel: Channel) {
        currentChannel.value = channel
        viewModelScope.launch {
            try {
                // After 90,000 ms the block is cancelled and yields null, so a stalled playback
                // cannot hold the coroutine indefinitely.
                withTimeoutOrNull(90_000) {
                    playChannel(channel)
                }
            } catch (e: Throwable) {
                // Gli errori di riproduzione vengono ignorati; solo la cancellazione reale si propaga.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
            }
        }
    }
}
