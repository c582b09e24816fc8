/*
 * Starts a live channel: it resolves the stream, records the channel as NowPlaying.Live, plays the
 * stream and returns it.
 */
package com.privonia.domain.usecase

import com.privonia.domain.model.Channel
import com.privonia.domain.model.NowPlaying
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.StreamRepository

class PlayChannel(
    private val streams: StreamRepository,
    private val player: PlayerEngine
) {
    suspend operator fun invoke(channel: Channel): StreamInfo {
        // If resolve throws, NowPlaying and the player are left unchanged.
        val stream = streams.resolve(channel)
        NowPlaying.current = NowPlaying.Live(channel.id, channel.name)
        player.play(stream)
        return stream
    }
}
