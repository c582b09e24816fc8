/*
 * Resolves live football channels through the football source and hands everything else, including
 * VOD requests and session lookups, to the ranger repository. Only channels whose play code the
 * football source recognises are resolved locally, using the channel's media code.
 */
package com.privonia.data.repository

import com.privonia.data.R
import com.privonia.data.futbol.FutbolSource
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
 * Repositorio de streams que resuelve los canales de fútbol (playCode reconocido por
 * [FutbolSource]) con [FutbolSource] y delega el resto a [RangerStreamRepository] a través de
 * [delegate].
 */
@Singleton
class FutbolStreamRepository @Inject constructor(
    private val delegate: RangerStreamRepository,
    private val futbol: FutbolSource,
) : StreamRepository {

    override suspend fun resolve(channel: Channel): StreamInfo {
        if (!FutbolSource.isFutbolPlayCode(channel.license.playCode)) return delegate.resolve(channel)
        // A null URL from the football source is turned into a PlayUnavailableException with a
        // localized message, so callers never get an empty stream.
        val url = futbol.resolveStream(channel.license.mediaCode)
            ?: throw PlayUnavailableException(AppLanguage.str(R.string.data_err_stream_unavailable))
        // The result is keyed by the channel id and carries an empty header map.
        return StreamInfo(channel.id, url, emptyMap())
    }

    /**
     * VOD playback never goes through the football source.
     */
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo = delegate.resolveVod(request)

    override suspend fun currentSession(): PlaySession = delegate.currentSession()
}
