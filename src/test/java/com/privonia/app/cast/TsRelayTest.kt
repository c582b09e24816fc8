/*
 * Checks the parts of the TS relay against a local origin that serves fixture media. The audio
 * filter keeps one audio track, and the segmenter cuts a TS stream into an HLS playlist. The
 * relay's HTTP routes serve HLS as one TS, shifted subtitles, proxied local streams and segmenter
 * output.
 */
package com.privonia.app.cast

import android.app.Application
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TsRelayTest {
    private val origin = TsFixture.origin()
    private val src = "http://127.0.0.1:${origin.address.port}"
    private val relay = DlnaCast.Relay()
    /**
     * start() returns the port the relay listens on; each test gets its own relay, stopped in
     * tearDown.
     */
    private val port = relay.start()

    @After fun tearDown() { relay.stop(); origin.stop(0) }

    private fun get(path: String, method: String = "GET") = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).run {
        requestMethod = method
        // Bodies are read only on 200, so the 404 and 204 checks compare status codes alone.
        responseCode to (if (responseCode == 200) inputStream.readBytes() else ByteArray(0))
    }

    @Test fun audioFilterKeepsOneTrackAndRewritesThePmt() {
        val ts = TsFixture.ts(0, 1)
        val out = ByteArrayOutputStream()
        // Writing in 100-byte pieces splits the 188-byte packets across calls, so the filter must
        // join the pieces before it can judge each packet.
        TsAudioFilter(1, out).use { f -> (ts.indices step 100).forEach { f.write(ts, it, minOf(100, ts.size - it)) } }
        val kept = out.toByteArray()
        assertFalse(0x101 in TsFixture.pids(kept))
        assertEquals(TsFixture.pids(ts).count { it != 0x101 }, TsFixture.pids(kept).size)
        // The second packet is the PMT, rewritten to list only PID 0x102.
        assertArrayEquals(TsFixture.pmt(listOf(0x102)), kept.copyOfRange(188, 376))
        // a track out of range: passed through as it is
        val same = ByteArrayOutputStream().also { TsAudioFilter(2, it).write(ts) }
        assertArrayEquals(ts, same.toByteArray())
    }

    @Test fun segmenterCutsOnKeyframesAndListsTheSegments() {
        val seg = TsSegmenter("$src/live.ts", false).apply { start() }
        val list = seg.playlist()!!
        assertEquals(listOf("4.000", "4.000", "3.500"), Regex("#EXTINF:([0-9.]+),").findAll(list).map { it.groupValues[1] }.toList())
        assertTrue(list.endsWith("#EXT-X-ENDLIST\n"))
        val second = seg.segment(1)!!
        assertEquals(listOf(0, TsFixture.PMT, TsFixture.VIDEO), TsFixture.pids(second).take(3))
        // Fetching segment 1 records 4000 ms, the end of the first 4.000 s segment.
        assertEquals(4000, seg.requestedMs)
    }

    @Test fun vodSegmenterListsEverySegmentOnceItsSourceEnds() {
        val seg = TsSegmenter("$src/film.ts", true).apply { start() }
        waitFor { seg.playlist()!!.endsWith("#EXT-X-ENDLIST\n") }
        assertEquals(listOf("0", "1", "2", "3", "4"), Regex("\n(\\d+)\\.ts\n").findAll(seg.playlist()!!).map { it.groupValues[1] }.toList())
    }

    @Test fun relayServesHlsAsTsShiftedSubtitlesLoopbackAndCastSegments() {
        val hls = relay.register(DlnaCast.HlsJob("$src/vod/index.m3u8", 3000, -1, null))
        // A start of 3000 ms skips the first fixture segment and sends the rest joined as one TS.
        assertArrayEquals(TsFixture.segments.drop(1).reduce { a, b -> a + b }, get("/h/$hls.ts").second)
        assertEquals(2000, relay.segmentStartMs("$src/vod/index.m3u8", 3000, emptyMap()))

        val sub = relay.register(DlnaCast.SubJob("$src/sub.srt", 10_000))
        assertEquals("1\n00:00:00,000 --> 00:00:05,500\nHola\n\n", String(get("/s/$sub.srt").second))

        val r = relay.registerLocalPort(origin.address.port)
        // The a0 route proxies the local port's live.ts through the audio filter, so PID 0x102 is
        // gone.
        val live = get("/r/$r/a0/live.ts").second
        assertFalse(0x102 in TsFixture.pids(live))
        // Dropping that track removes 24 packets of 188 bytes, 4512 bytes in all.
        assertEquals(TsFixture.ts(0, 12).size - 24 * 188, live.size)

        // This segmenter reads through the relay's own /r/ route, and its output is then served
        // under /c/.
        val c = relay.register(TsSegmenter("http://127.0.0.1:$port/r/$r/a-1/live.ts", false).apply { start() })
        assertTrue(String(get("/c/$c/index.m3u8").second).contains("\n0.ts\n"))
        assertEquals(TsFixture.pids(get("/c/$c/0.ts").second).first(), 0)
        assertEquals(204, get("/c/$c/index.m3u8", "OPTIONS").first)
        assertEquals(404, get("/c/0000/index.m3u8").first)
        assertEquals(404, get("/x").first)
    }
}
