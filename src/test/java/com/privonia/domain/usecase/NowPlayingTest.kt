/*
 * Checks that PlayChannel and PlayVod set the global NowPlaying.current only after the stream
 * repository has resolved, and hand the resolved StreamInfo to the player. The player is a dynamic
 * proxy that records play calls, and Streams fakes resolution, failing on demand.
 * NowPlaying.current is shared static state, so each test resets it first.
 */
package com.privonia.domain.usecase

import com.privonia.domain.model.Channel
import com.privonia.domain.model.NowPlaying
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.StreamLicense
import com.privonia.domain.model.VodPlayRequest
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.StreamRepository
import com.privonia.domain.model.PlaySession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.lang.reflect.Proxy

class NowPlayingTest {
    private val played = mutableListOf<StreamInfo>()
    /**
     * The proxy implements PlayerEngine without a class: every call returns null, and only calls
     * to "play" are recorded, in order.
     */
    private val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerEngine::class.java)) { _, m, args ->
        if (m.name == "play") played += args[0] as StreamInfo
        null
    } as PlayerEngine

    private class Streams(private val fail: Boolean) : StreamRepository {
        override suspend fun resolve(channel: Channel) =
            if (fail) error("offline") else StreamInfo(channel.id, "http://127.0.0.1/${channel.id}.m3u8", emptyMap())
        override suspend fun resolveVod(request: VodPlayRequest) =
            StreamInfo(request.programContentId, "http://127.0.0.1/vod.m3u8", emptyMap())
        override suspend fun currentSession(): PlaySession? = null
    }

    private val channel = Channel("c1", 1, "Uno", license = StreamLicense("c1", "m", "t", 0))

    @Test fun playingAChannelOrTitleRecordsItAfterResolving() = runBlocking {
        NowPlaying.current = null
        // The use case is built, then invoked as a function with the channel.
        PlayChannel(Streams(fail = false), player)(channel)
        assertEquals(NowPlaying.Live("c1", "Uno"), NowPlaying.current)
        PlayVod(Streams(fail = false), player)(VodPlayRequest("s1", "p1", "Film"))
        assertEquals(NowPlaying.Vod("s1", "p1", "Film"), NowPlaying.current)
        // The live stream carries the channel id and the VOD stream the program id, in call order.
        assertEquals(listOf("c1", "p1"), played.map { it.channelId })
    }

    @Test fun aFailedResolveLeavesNowPlayingAndThePlayerAlone() = runBlocking {
        NowPlaying.current = null
        // runCatching swallows the "offline" failure so the test can check that nothing changed.
        runCatching { PlayChannel(Streams(fail = true), player)(channel) }
        assertNull(NowPlaying.current)
        assertEquals(emptyList<StreamInfo>(), played)
    }
}
