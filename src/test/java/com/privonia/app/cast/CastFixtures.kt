/*
 * Builds the cast tests' fixtures. A generator makes small MPEG-TS packets, and a loopback origin
 * serves them as HLS, as raw TS and next to an SRT. waitFor and io keep Robolectric's main looper
 * turning while a condition or an IO coroutine completes. A PlayerEngine only records calls, and
 * an Application answers Hilt's CastService injection itself. io waits through waitFor, so every
 * wait here idles the main looper in 20 ms steps.
 */
package com.privonia.app.cast

import android.app.Application
import android.app.Service
import android.os.Looper
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.PlayerProgress
import com.privonia.domain.port.RemoteTarget
import com.sun.net.httpserver.HttpServer
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Small MPEG-TS for the cast tests: PAT, PMT (H.264 on [VIDEO], AAC on 0x101, 0x102…), a video PES every 0.5 s (IDR every 2 s), one audio PES per track. */
object TsFixture {
    const val VIDEO = 0x100
    const val PMT = 0x1000

    /**
     * Each packet is 188 bytes: sync byte 0x47, payload-unit-start set, 13-bit PID in bytes 1–2,
     * payload only with continuity counter 0, then 0xFF fill. The payload must fit in 184 bytes.
     */
    fun packet(pid: Int, payload: ByteArray) = ByteArray(188) { 0xFF.toByte() }.also {
        it[0] = 0x47; it[1] = (0x40 or (pid shr 8)).toByte(); it[2] = pid.toByte(); it[3] = 0x10
        payload.copyInto(it, 4)
    }

    /**
     * MSB-first CRC-32 as MPEG-2 sections use it: starts at all ones, no final inversion, and a
     * negative Int marks the top bit set.
     */
    fun crc(b: ByteArray, from: Int, to: Int): Int {
        var crc = -1
        for (i in from until to) {
            crc = crc xor ((b[i].toInt() and 0xff) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
        }
        return crc
    }

    private fun section(table: Int, body: ByteArray): ByteArray {
        // The length counts 5 header bytes after it, the body and the 4-byte CRC, hence 9 + body.
        // The leading 0 is the pointer field, which is why the CRC starts at index 1.
        val len = 9 + body.size
        val s = byteArrayOf(0, table.toByte(), (0xB0 or (len shr 8)).toByte(), len.toByte(), 0, 1, 0xC1.toByte(), 0, 0) + body
        val c = crc(s, 1, s.size)
        return s + byteArrayOf((c ushr 24).toByte(), (c ushr 16).toByte(), (c ushr 8).toByte(), c.toByte())
    }

    private fun es(type: Int, pid: Int) = byteArrayOf(type.toByte(), (0xE0 or (pid shr 8)).toByte(), pid.toByte(), 0xF0.toByte(), 0)

    val pat = packet(0, section(0, byteArrayOf(0, 1, (0xE0 or (PMT shr 8)).toByte(), 0)))

    /**
     * The PCR PID is VIDEO (0xE1, 0 with reserved bits). Then come one H.264 entry and one AAC
     * entry per audio PID, in list order.
     */
    fun pmt(audioPids: List<Int>) = packet(PMT, section(2, byteArrayOf(0xE1.toByte(), 0, 0xF0.toByte(), 0) +
        es(0x1B, VIDEO) + audioPids.fold(ByteArray(0)) { a, p -> a + es(0x0F, p) }))

    fun pes(pid: Int, ms: Long, nal: Int): ByteArray {
        // PTS uses the 90 kHz clock, offset by one second: ms 0 gives 90000, ms 500 gives 135000.
        // After the PTS bytes come a start code and one NAL byte: 5 for IDR, 1 for non-IDR, 0 for
        // audio.
        val pts = ms * 90 + 90_000
        return packet(pid, byteArrayOf(0, 0, 1, if (pid == VIDEO) 0xE0.toByte() else 0xC0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), (((pts shr 14) and 0xFE) or 1).toByte(),
            (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte(), 0, 0, 0, 1, nal.toByte()))
    }

    /** [seconds] of TS whose clock starts at [fromMs]. */
    fun ts(fromMs: Long, seconds: Int, audios: Int = 2): ByteArray {
        val pids = (1..audios).map { VIDEO + it }
        var out = ByteArray(0)
        // There are two steps a second, with PAT and PMT on even steps and IDR on every fourth.
        // ts(0, 2) with two audios has steps at 0, 500, 1000 and 1500 ms, IDR only at 0, and 4 +
        // 4·3 = 16 packets.
        for (k in 0 until seconds * 2) {
            val ms = fromMs + k * 500L
            if (k % 2 == 0) out += pat + pmt(pids)
            out += pes(VIDEO, ms, if (k % 4 == 0) 5 else 1)
            pids.forEach { out += pes(it, ms, 0) }
        }
        return out
    }

    /**
     * ts.size must be a multiple of 188.
     */
    fun pids(ts: ByteArray) = (ts.indices step 188).map { ((ts[it + 1].toInt() and 0x1f) shl 8) or (ts[it + 2].toInt() and 0xff) }

    /**
     * Clocks start at 0, 2000, 4000 and 6000 ms, so the timeline is continuous and each segment
     * opens with PAT, PMT and IDR.
     */
    val segments = (0 until 4).map { ts(it * 2000L, 2) }

    /** A stream origin on loopback: /vod/index.m3u8 (4 segments of 2 s), /live.ts (12 s), /film.ts (20 s), /sub.srt. */
    fun origin(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = when {
                path == "/vod/index.m3u8" -> ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                    segments.indices.joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray()
                path.startsWith("/vod/seg") -> segments[path.filter(Char::isDigit).toInt()]
                path == "/live.ts" -> ts(0, 12)
                path == "/film.ts" -> ts(0, 20)
                path == "/sub.srt" -> "1\n00:00:05,000 --> 00:00:09,000\nGone\n\n2\n00:00:10,000 --> 00:00:15,500\nHola\n".toByteArray()
                else -> null
            }
            // A length of -1 tells HttpServer there is no body, so unknown paths get an empty 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
}

/** Waits for [ok], running the main looper meanwhile. */
fun waitFor(ms: Long = 10_000, ok: () -> Boolean) {
    // ok is checked before each round, so an already true condition returns without idling. On
    // timeout, check throws IllegalStateException.
    val end = System.currentTimeMillis() + ms
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs [block] off the main thread (DlnaCast starts CastService on Main) while the main looper runs. */
fun <T> io(block: suspend () -> T): T {
    // Main-thread work started by block runs only because waitFor idles the looper. await then
    // returns at once, or rethrows block's exception.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor(30_000) { job.isCompleted }
    return runBlocking { job.await() }
}

/** PlayerEngine double: holds one stream and records what casting asks of it. */
class FakePlayer(var stream: StreamInfo? = null, durationMs: Long = 0) : PlayerEngine {
    /**
     * The flows start idle: not ready, position 0 of durationMs, first tracks selected, full
     * volume.
     */
    override val videoReady = MutableStateFlow(false)
    override val progress = MutableStateFlow(PlayerProgress(0, durationMs))
    override val playbackError = MutableStateFlow<String?>(null)
    override val selectedAudio = MutableStateFlow(0)
    override val selectedSubtitle = MutableStateFlow(0)
    override val buffering = MutableStateFlow(false)
    override val subtitleCue = MutableStateFlow<String?>(null)
    override val audioTracks = MutableStateFlow(emptyList<String>())
    override val subtitleTracks = MutableStateFlow(emptyList<String>())
    override val subtitleSize = MutableStateFlow(1)
    override val volume = MutableStateFlow(1f)
    override val videoAspect = MutableStateFlow(0f)
    override val bandwidthBps = MutableStateFlow(0L)
    override var seekReporter: ((Long) -> Unit)? = null
    override var streamRevalidator: (suspend () -> Unit)? = null
    override var playbackTicker: ((Long, Long) -> Unit)? = null
    var target: RemoteTarget? = null
    var paused = false
    var handedOff = false
    /**
     * Stays -1 until takeBack runs, and takeBack also clears handedOff.
     */
    var takenBackAt = -1L
    val seeks = mutableListOf<Long>()
    override fun selectAudioTrack(index: Int) { selectedAudio.value = index }
    override fun selectSubtitleTrack(index: Int) { selectedSubtitle.value = index }
    override fun setVolume(value: Float) { volume.value = value }
    override fun setSubtitleSize(index: Int) {}
    /**
     * play only stores the stream, which then backs currentStream and currentChannelId.
     */
    override fun play(stream: StreamInfo) { this.stream = stream }
    override fun pause() { paused = true }
    override fun resume() { paused = false }
    override fun seekTo(positionMs: Long) { seeks += positionMs }
    override fun stop() {}
    override fun release() {}
    override fun stopIfCurrent(channelId: String) {}
    override fun currentChannelId() = stream?.channelId
    override fun currentStream() = stream
    override fun handOff(positionMs: Long, progress: () -> PlayerProgress) { handedOff = true }
    override fun takeBack(positionMs: Long) { takenBackAt = positionMs; handedOff = false }
    override fun setRemote(target: RemoteTarget?) { this.target = target }
    override fun setSurface(surface: Any?) {}
    override fun clearSurface() {}
    override fun clearError() {}
}

/** Application whose Hilt service component injects CastService with a DlnaCast over a [FakePlayer]. */
class CastTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Lazy, so one DlnaCast over its own FakePlayer is built on first injection and shared by
     * every CastService this Application injects.
     */
    val cast by lazy { DlnaCast(this, FakePlayer()) }
    /**
     * One object acts as component, builder, entry point and injector. Every builder step returns
     * it, so Hilt's injection of CastService ends in injectCastService.
     */
    override fun generatedComponent(): Any = object : GeneratedComponent, ServiceComponent, ServiceComponentBuilder,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint, CastService_GeneratedInjector {
        override fun serviceComponentBuilder() = this
        override fun service(service: Service) = this
        override fun build() = this
        override fun injectCastService(castService: CastService) { castService.cast = cast }
    }
}
