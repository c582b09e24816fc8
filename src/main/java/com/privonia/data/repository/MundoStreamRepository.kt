package com.privonia.data.repository

import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resolver de la sección Mundo: canales `mundo~…`.
 *
 * Divide por el prefijo `mundo~`:
 *  - **Mundo** → se devuelve directo el `mediaCode` puro.
 *  - **Resto** → se delega al [ArgentinaStreamRepository].
 */
@Singleton
class MundoStreamRepository @Inject constructor(
    private val delegate: ArgentinaStreamRepository
) : StreamRepository {

    /**
     * The match is case-sensitive: "mundo~x" counts, "Mundo~x" does not.
     */
    companion object {
        /** Prefijo de los playCode de la sección Mundo. */
        const val MUNDO_PLAYCODE_PREFIX = "mundo~"

        /** True si el canal pertenece a la sección Mundo (playCode `mundo~…`). */
        fun isMundoPlayCode(playCode: String) = playCode.startsWith(MUNDO_PLAYCODE_PREFIX)
    }

    override suspend fun resolve(channel: Channel): StreamInfo {
        // The test is on the license playCode, not the channel id. A Mundo channel gets no call to
        // the delegate.
        if (!isMundoPlayCode(channel.license.playCode)) {
            // Cualquier otro → flujo del delegado.
            return delegate.resolve(channel)
        }
        // Mundo: se devuelve el `mediaCode` tal cual (o en el servidor del ajuste `mundo_endpoint`), sin cabeceras.
        return StreamInfo(
            channel.id,
            StreamEndpoints.url("mundo", channel.license.mediaCode),
            emptyMap()
        )
    }

    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo {
        // Mundo no es VOD: se delega al repo país.
        return delegate.resolveVod(request)
    }

    /**
     * The session always comes from the delegate, even for Mundo channels.
     */
    override suspend fun currentSession(): PlaySession = delegate.currentSession()
}
