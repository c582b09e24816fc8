/*
 * Starts a VOD item: it resolves the request, marks it as NowPlaying.Vod with series id, program
 * id and title, plays the stream and returns it.
 */
package com.privonia.domain.usecase

import com.privonia.domain.model.NowPlaying
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.StreamRepository

class PlayVod(
    private val streams: StreamRepository,
    private val player: PlayerEngine
) {
    suspend operator fun invoke(request: VodPlayRequest): StreamInfo {
        // A throw here leaves NowPlaying and the player as they were.
        val stream = streams.resolveVod(request)
        NowPlaying.current = NowPlaying.Vod(
            request.seriesContentId, request.programContentId, request.title
        )
        player.play(stream)
        return stream
    }
}
