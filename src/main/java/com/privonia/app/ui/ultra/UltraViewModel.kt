/*
 * Turns the Ultra catalog into grouped sections for the UI and rebuilds them whenever the catalog
 * or the adult-content preference changes. The preference comes from shared preferences through a
 * listener-backed flow. That flow is combined with the catalog into a StateFlow that stays active
 * five seconds after its last subscriber. Startup loads the catalog and then reads the
 * collapsed-category ids.
 */
package com.privonia.app.ui.ultra

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.live.CollapseStore
import com.privonia.data.repository.UltraCatalog
import com.privonia.domain.model.Channel
import com.privonia.domain.usecase.PlayChannel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class UltraViewModel @Inject constructor(
    private val playChannel: PlayChannel,
    private val catalog: UltraCatalog,
    private val collapseStore: CollapseStore,
    @ApplicationContext context: Context,
) : ViewModel() {

    private val settings = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
    private val adultEnabled = callbackFlow {
        // The listener fires for every key, so only changes to the adult key are forwarded;
        // trySend is used because the callback cannot suspend.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == ADULT_KEY) trySend(prefs.getBoolean(ADULT_KEY, false))
        }
        // Emitting the stored value first matters because combine waits for both flows before
        // producing groups.
        send(settings.getBoolean(ADULT_KEY, false))
        settings.registerOnSharedPreferenceChangeListener(l)
        // Unregisters the listener when collection stops, for example five seconds after the UI
        // stops observing groups.
        awaitClose { settings.unregisterOnSharedPreferenceChangeListener(l) }
    }

    /** Canales visibles, agrupados en secciones (se actualiza con el catálogo y el ajuste de adultos). */
    val groups: StateFlow<List<ChannelGroup>> =
        combine(catalog.observe(), adultEnabled) { cats, adult -> buildUltraGroups(cats, adult) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val currentChannel = MutableStateFlow<Channel?>(null)

    /** Ids de categorías Ultra colapsadas. */
    val collapsed = MutableStateFlow<Set<String>>(emptySet())

    init {
        viewModelScope.launch { // carga el catálogo al iniciar
            catalog.load()
            // Runs only after load returns, in the same coroutine.
            collapsed.value = collapseStore.collapsedIds()
        }
    }

    fun toggleCategory(id: Long) {
        collapseStore.toggle(id)
        collapsed.value = collapseStore.collapsedIds()
    }

    fun play(channel: Channel) {
        // The selection is set before playback starts, so it remains even if playback fails or
        // times out.
        currentChannel.value = channel
        viewModelScope.launch {
            // TimeoutCancellationException extends CancellationException, so it is excluded
            // explicitly; other cancellations, such as clearing the ViewModel scope, are rethrown.
            try {
                // After 90 seconds withTimeoutOrNull gives up and returns null instead of
                // throwing.
                withTimeoutOrNull(90_000) { playChannel(channel) }
            } catch (e: Throwable) {
                // los errores de reproducción se ignoran; solo se propaga la cancelación real
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
            }
        }
    }

    private companion object { const val ADULT_KEY = "adult_enabled" }
}
