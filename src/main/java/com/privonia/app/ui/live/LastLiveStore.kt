/*
 * Remembers the id of the last live channel in the "epictv_ui" preferences and finds it again in a
 * list of channel groups. save stores nothing for an empty id or for one that any of the three
 * repositories accepts as a play code, so the stored id keeps its previous value.
 */
package com.privonia.app.ui.live

import android.content.Context
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.data.repository.MundoStreamRepository
import com.privonia.data.repository.PlutoStreamRepository
import com.privonia.data.repository.UltraStreamRepository
import com.privonia.domain.model.Channel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Último canal en vivo elegido. */
@Singleton
class LastLiveStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences("epictv_ui", Context.MODE_PRIVATE)

    fun save(channel: Channel) {
        if (!isLiveChannel(channel.id)) return
        prefs.edit().putString(KEY, channel.id).apply()
    }

    fun lastId(): String? = prefs.getString(KEY, null)

    fun find(groups: List<ChannelGroup>): Pair<ChannelGroup, Channel>? {
        val lastId = lastId() ?: return null
        // Primero coincidencia exacta; después ignorando el sufijo tras el último "#".
        for (exact in listOf(true, false)) {
            groups.forEach { g ->
                val ch = g.channels.firstOrNull {
                    if (exact) it.id == lastId
                    else it.id.substringBeforeLast("#") == lastId.substringBeforeLast("#")
                }
                // Returns on the first hit, so the earliest group holding the channel wins.
                if (ch != null) return g to ch
            }
        }
        return null
    }

    private fun isLiveChannel(id: String): Boolean =
        id.isNotEmpty() &&
            !MundoStreamRepository.isMundoPlayCode(id) &&
            !PlutoStreamRepository.isPlutoPlayCode(id) &&
            !UltraStreamRepository.isUltraPlayCode(id)

    private companion object {
        const val KEY = "last_live_channel"
    }
}
