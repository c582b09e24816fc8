package com.privonia.data.repository

import com.privonia.data.api.PortalApi
import com.privonia.data.session.SessionSigner
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resuelve la URL HLS final para un canal en directo.
 */
@Singleton
class DefaultStreamRepository @Inject constructor(
    private val signer: SessionSigner,
) : StreamRepository {

    override suspend fun resolve(channel: Channel): StreamInfo {
        // The same session feeds both the CDN host lookup and the stream headers.
        val session = signer.sessionFor(channel.license.playCode)

        val host = resolveCdnHost(session, channel)
        // The whole override map is passed, not only the entry for the chosen host.
        return StreamInfo(
            channelId = channel.id,
            playlistUrl = PortalApi.playlistUrl(host, channel.license.playCode),
            headers = PortalApi.streamHeaders(channel.license, session),
            hostOverrides = hostOverrides,
        )
    }

    // VOD no se resuelve aquí, sino con RangerStreamRepository.
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo =
        error("VOD solo se resuelve con el SDK nativo (RangerStreamRepository)")

    override suspend fun currentSession(): PlaySession = signer.sessionFor("")

    /**
     * Host CDN a usar, extraído de `main_addr=http://...` en el `contentAuth` de la sesión.
     * Si no aparece, se usa el host CDN por defecto.
     */
    private fun resolveCdnHost(session: PlaySession, channel: Channel): String {
        val m = Regex("main_addr=http://([^/&]+)").find(session.contentAuth)
        return m?.groupValues?.get(1) ?: "cdn-a.example"
    }

    /**
     * Override global de host → IP para los CDN.
     */
    private val hostOverrides = mapOf(
        "cdn-a.example" to "203.0.113.1",
        "cdn-b.example" to "203.0.113.2",
        "cdn-c.example" to "203.0.113.3",
        "cdn-d.example" to "203.0.113.4",
    ).mapValues { (_, ip) -> StreamEndpoints.url("cdn", "http://$ip").substringAfter("://") }
}
