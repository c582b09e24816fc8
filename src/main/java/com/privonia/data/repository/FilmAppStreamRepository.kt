package com.privonia.data.repository

import android.content.Context
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.StreamRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [StreamRepository] de Famiflix: resuelve el stream de los contenidos del catálogo y lo entrega
 * al reproductor.
 *
 * Los contenidos llegan empaquetados como `filmapp~{a}~{b}` y se desenvuelven antes de resolverlos;
 * lo que no es contenido Famiflix se delega.
 */
@Singleton
class FilmAppStreamRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val delegate: PocketStreamRepository,
    // Catálogo compartido: lo usa [resolveVod] para buscar el item antes de probar ModoCine.
    private val vodCatalog: VodCatalog,
) : StreamRepository {

    private val catalog = FilmAppCatalog(context)

    // Los canales en vivo los sigue sirviendo la fuente delegada.
    override suspend fun resolve(channel: Channel): StreamInfo = delegate.resolve(channel)

    /**
     * Order: ModoCine first, then Famiflix play codes, and anything else goes to the delegate.
     */
    override suspend fun resolveVod(request: VodPlayRequest): StreamInfo {
        // Fuente ModoCine: si el catálogo conoce el item, se intenta resolver ahí primero.
        // Si no devuelve stream, se sigue con la resolución Famiflix de abajo.
        vodCatalog.item(request.seriesContentId)?.let { item ->
            val season: Pair<Int, Int>? = PocketCatalog.episodeOf(request.programContentId)
                ?: request.takeIf { it.seasonNumber > 0 && it.episodeNumber > 0 }
                    ?.let { it.seasonNumber to it.episodeNumber }
            // contentId que identifica el programa: el de la temporada si lo trae, si no el de la serie.
            val contentId = request.programContentId.ifBlank { request.seriesContentId }
            // Returns from resolveVod with the ModoCine stream; null falls through to the
            // play-code handling.
            ModoCineSource.resolve(item, contentId, season)?.let { return it }
        }
        // programContentId wins over seriesContentId when both carry the prefix.
        val code = FilmAppCatalog.run {
            if (isFilmAppPlayCode(request.programContentId)) request.programContentId
            else if (isFilmAppPlayCode(request.seriesContentId)) request.seriesContentId
            else return delegate.resolveVod(request) // no es contenido Famiflix
        }
        // With limit 2, "filmapp~x~y~z" gives ["x", "y~z"], so only the first "~" splits; a code
        // without a second "~" gives one part.
        val parts = code.removePrefix(FilmAppCatalog.PLAY_PREFIX).split("~", limit = 2)
        // Intenta obtener en vivo el stream con FilmAppResolver; si el código no tiene las dos
        // partes o el resolver no devuelve nada, cae al `streamUrl` del catálogo.
        val live = if (parts.size == 2) {
            // The resolver takes the second part first and runs on the IO dispatcher.
            withContext(Dispatchers.IO) { FilmAppResolver.resolve(parts[1], parts[0]) }
        } else ""
        // The catalog lookup uses the full prefixed code; if both sources come back empty, the
        // StreamInfo carries an empty url.
        val url = live.ifEmpty { catalog.streamOf(code) }
        return StreamInfo(code, url, emptyMap())
    }

    override suspend fun currentSession(): PlaySession? = delegate.currentSession()
}
