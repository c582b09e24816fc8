/*
 * Routes stream resolution so that channels whose play code RusiaSource recognizes get their URL
 * and playback headers from RusiaSource. Every other channel, each VOD request and the current
 * session go unchanged to FutbolStreamRepository.
 */
package com.privonia.data.repository

import com.privonia.data.R
import com.privonia.data.rusia.RusiaSource
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.PlayUnavailableException
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decorador de [StreamRepository]: resuelve SÓLO los play_code de Rusia (ver
 * [com.privonia.data.rusia.RusiaSource.isRusiaPlayCode]) y delega TODO lo demás
 * (resolve de otros canales, VOD, currentSession) a [FutbolStreamRepository].
 */
@Singleton
class RusiaStreamRepository @Inject constructor(
    private val delegate: FutbolStreamRepository,
    private val rusia: RusiaSource,
) : StreamRepository {

    /**
     * The check uses only the play code, and the Rusia lookup that follows is keyed by the media
     * code.
     */
    override suspend fun resolve(channel: Channel): StreamInfo {
        if (!RusiaSource.isRusiaPlayCode(channel.license.playCode)) {
            return delegate.resolve(channel)
        }
        // A null URL from RusiaSource becomes a PlayUnavailableException with a localized message.
        // Nothing is retried, and the request does not fall back to the delegate.
        val url = rusia.resolveStream(channel.license.mediaCode)
            ?: throw PlayUnavailableException(AppLanguage.str(R.string.data_err_stream_unavailable))
        return StreamInfo(
            channelId = channel.id,
            playlistUrl = url,
            headers = RusiaSource.playbackHeaders(),
        )
    }

    /**
     * VOD requests are never checked for a Rusia code.
     */
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo = delegate.resolveVod(request)

    override suspend fun currentSession(): PlaySession = delegate.currentSession()
}
