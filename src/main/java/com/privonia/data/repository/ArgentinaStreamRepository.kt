package com.privonia.data.repository

import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ArgentinaStreamRepository @Inject constructor(
    private val delegate: RusiaStreamRepository,
) : StreamRepository {

    override suspend fun resolve(channel: Channel): StreamInfo {
        // Los canales con prefijo propio en el play_code ya traen la URL en
        // media_code. Lo demás lo resuelve el delegado.
        return if (isArgPlayCode(channel.license.playCode)) {
            // The media_code is played as-is (only its origin set by the setting), with no extra headers and no call to the delegate.
            StreamInfo(
                channelId = channel.id,
                playlistUrl = StreamEndpoints.url("argentina", channel.license.mediaCode),
                headers = emptyMap(),
            )
        } else {
            delegate.resolve(channel)
        }
    }

    /**
     * VOD and session lookups always go to the delegate, whatever the play_code prefix.
     */
    override suspend fun resolveVod(request: VodPlayRequest) = delegate.resolveVod(request)

    override suspend fun currentSession() = delegate.currentSession()

    companion object {
        // Marcadores del play_code que identifican canales que no pasan por
        // el delegado.
        const val IPTV_PLAYCODE_PREFIX = "iptv~"
        const val MBOX_PLAYCODE_PREFIX = "mbox~"
        const val ARG_PLAYCODE_PREFIX = "arg~"

        // Case-sensitive prefix test; any of the three markers counts, not only arg~.
        fun isArgPlayCode(playCode: String): Boolean =
            playCode.startsWith(ARG_PLAYCODE_PREFIX) ||
                playCode.startsWith(IPTV_PLAYCODE_PREFIX) ||
                playCode.startsWith(MBOX_PLAYCODE_PREFIX)
    }
}
