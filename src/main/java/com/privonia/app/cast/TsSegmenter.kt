package com.privonia.app.cast

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Trocea un transport stream en segmentos HLS (MPEG-TS) al vuelo, sin transcodificar
 * el vídeo, y mantiene una ventana deslizante de segmentos con su playlist.
 */
class TsSegmenter(
    private val sourceUrl: String,
    private val vod: Boolean,
) {

    /** Error con el que terminó el segmentador. */
    @Volatile
    var failure: String? = null
        private set

    private val segments = ArrayDeque<Segment>()
    private val lock = Object()

    @Volatile private var stopped = false
    @Volatile private var lastRequested: Long = -1

    private var nextSeq = 0L
    private var current = ByteArrayOutputStream()
    private var pat: ByteArray? = null
    private var pmt: ByteArray? = null
    private var pmtPid = -1
    private var videoPid = -1
    private var videoType = 0
    private var anyPid = -1
    private var sawRai = false
    private var segStartPts = -1L   // PTS de 90 kHz del primer frame del segmento
    private var lastPts = -1L       // PTS de 90 kHz del último frame del segmento
    private var segWallStart = 0L   // pared, para fuentes sin PTS o con discontinuidad
    private var totalMs = 0L        // duración acumulada, para localizar la posición que pide el reparto

    /**
     * VOD: milisegundos de vídeo desde los que el reparto pidió segmento por última vez,
     * es decir, a qué minuto está la película. 0 si ese segmento no está en la ventana.
     */
    val requestedMs: Long
        get() = synchronized(lock) { segments.firstOrNull { it.seq == lastRequested }?.startMs } ?: 0

    fun start() {
        thread(isDaemon = true, name = "ts-segmenter") {
            try { run() } catch (e: Throwable) { failure = e.message ?: e.toString(); Log.i(TAG, "segmentador terminó: ${e.message}") }
            // Setting stopped under the lock wakes the waits in playlist and segment. It also lets
            // a clean end add ENDLIST.
            synchronized(lock) { stopped = true; lock.notifyAll() }
        }
    }

    fun stop() {
        stopped = true
        synchronized(lock) { lock.notifyAll() }
    }

    /** Playlist `.m3u8`; bloquea hasta tener varios segmentos para que el reparto pueda arrancar. */
    fun playlist(): String? {
        val deadline = System.currentTimeMillis() + 25_000
        synchronized(lock) {
            while (segments.size < 4 && !stopped && System.currentTimeMillis() < deadline) {
                lock.wait(500)
            }
            if (segments.isEmpty()) return null
            val first = segments.first().seq
            val last = segments.last().seq
            // Live: ventana deslizante de los más recientes. VOD: desde el segmento anterior
            // al último pedido hasta unos pocos por delante.
            val shown = if (vod) {
                // Before any request, from is the oldest segment and to is seq 3, capped at the
                // newest. Once the source has ended cleanly, to is the newest.
                val from = (lastRequested - 1).coerceAtLeast(first)
                val to = if (stopped && failure == null) last
                    else (lastRequested.coerceAtLeast(0) + VOD_AHEAD).coerceAtMost(last)
                segments.filter { it.seq in from..to }
            } else {
                segments.toList().takeLast(LIST_SIZE)
            }
            // Target duration is rounded up to whole seconds with a minimum of 1, so 4000 ms gives
            // 4 and 4001 ms gives 5.
            val target = ((shown.maxOf { it.durationMs } + 999) / 1000).coerceAtLeast(1)
            return buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n")
                append("#EXT-X-TARGETDURATION:$target\n")
                append("#EXT-X-MEDIA-SEQUENCE:${shown.first().seq}\n")
                for (s in shown) {
                    append(String.format(Locale.US, "#EXTINF:%.3f,\n%d.ts\n", s.durationMs / 1000.0, s.seq))
                }
                // Terminada y sin fallo: playlist completa. Parada por fallo: sin ENDLIST,
                // para que el reparto vea el corte como error y no como "ya se acabó".
                if (stopped && failure == null) append("#EXT-X-ENDLIST\n")
            }
        }
    }

    /** El `.ts` pedido, o null si no está en la ventana. */
    fun segment(seq: Long): ByteArray? {
        val deadline = System.currentTimeMillis() + 20_000 // un segmento llega ~cada 4 s
        synchronized(lock) {
            // El reparto pide el más nuevo antes de que exista; se espera en vez de dar 404.
            while (!stopped && (segments.lastOrNull()?.seq ?: -1L) < seq &&
                System.currentTimeMillis() < deadline
            ) {
                lock.wait(500)
            }
            val hit = segments.firstOrNull { it.seq == seq } ?: return null
            // lastRequested only moves forward, so a re-request of an older segment does not pull
            // the VOD window back.
            if (seq > lastRequested) lastRequested = seq
            lock.notifyAll() // libera el frenado del segmentador
            return hit.bytes
        }
    }

    private fun run() {
        val conn = URL(sourceUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        try {
            conn.inputStream.use { pump(it) }
        } finally {
            conn.disconnect()
        }
        Log.i(TAG, "fuente terminó")
    }

    /** Lee la fuente TS empalmando marcos de 188 bytes (resincroniza si entra basura). */
    private fun pump(input: InputStream) {
        val packet = ByteArray(188)
        segWallStart = System.currentTimeMillis()
        while (!stopped) {
            val b = input.read()
            if (b < 0) break
            // Bytes are skipped until the 0x47 sync byte to regain packet alignment.
            if (b != 0x47) continue
            packet[0] = 0x47
            var got = 1
            while (got < 188) {
                val n = input.read(packet, got, 188 - got)
                // A truncated last packet is dropped and whatever is buffered is emitted.
                if (n < 0) { flush(final = true); return }
                got += n
            }
            onPacket(packet)
            throttle()
        }
        flush(final = true)
    }

    /**
     * VOD: frena la lectura de la fuente mientras vaya demasiado por delante de lo que
     * pide el reparto.
     */
    private fun throttle() {
        if (!vod) return
        synchronized(lock) {
            // The source pauses only while it is more than AHEAD segments past the last request
            // and at least half the window is filled. Before any request lastRequested is -1, so
            // it pauses once nextSeq reaches 8.
            while (!stopped && nextSeq - lastRequested > AHEAD && segments.size >= WINDOW / 2) {
                lock.wait(500)
            }
        }
    }

    private fun onPacket(p: ByteArray) {
        val pusi = p[1].toInt() and 0x40 != 0
        val pid = ((p[1].toInt() and 0x1F) shl 8) or (p[2].toInt() and 0xFF)
        val afc = ((p[3].toInt() ushr 4) and 0x3) // 1 payload, 2 adaptación, 3 ambos
        var payloadOff = 4
        var rai = false
        if (afc and 0x2 != 0) {
            val afLen = p[4].toInt() and 0xFF
            // RAI is bit 0x40 of the adaptation flags, and it only exists when the field length is
            // non-zero.
            rai = afLen > 0 && (p[5].toInt() and 0x40) != 0
            payloadOff = 5 + afLen
        }

        // PAT/PMT se guardan aparte: cada segmento debe abrir con ellos para ser decodificable.
        if (pid == 0) {
            pat = p.copyOf()
            if (pusi && payloadOff < 188) parsePat(p, payloadOff)
        }
        if (pid == pmtPid) {
            pmt = p.copyOf()
            if (pusi && payloadOff < 188) parsePmt(p, payloadOff)
        }

        val tracked = if (videoPid >= 0) videoPid else anyPid
        // payloadOff reaches 188 when the adaptation field fills the packet and no payload
        // remains.
        val isTracked = pusi && pid == tracked && payloadOff < 188
        if (isTracked) {
            val pts = pesPts(p, payloadOff)
            if (rai) sawRai = true
            if (pts >= 0) {
                if (segStartPts < 0) segStartPts = pts
                lastPts = pts
                // La base de PTS salta al resincronizar o al reconectar; si la diferencia sale
                // absurda se usa el tiempo de pared para no partir un segmento al azar.
                var dur = ptsDiffMs(segStartPts, pts)
                if (dur > 60_000) {
                    dur = System.currentTimeMillis() - segWallStart
                    // Rebase the start so the segment keeps its wall-clock length, for example
                    // 3000 ms moves it back 270000 ticks, wrapping below zero into the 33-bit
                    // range.
                    segStartPts = (pts - dur * 90).let { if (it < 0) it + (1L shl 33) else it }
                }
                // Los segmentos cortan en keyframe (o en RAI si la fuente los marca); solo al
                // pasar MAX_MS se corta en cualquier frame.
                val keyframe = !(videoPid >= 0 && !rai && (sawRai || !isKeyframe(p, payloadOff)))
                if ((dur >= TARGET_MS && keyframe) || dur >= MAX_MS) {
                    flush(final = false, durMs = dur)
                    segStartPts = pts
                }
            }
        }

        // Cada segmento arranca con PAT+PMT.
        if (current.size() == 0) {
            pat?.let { current.write(it) }
            pmt?.let { current.write(it) }
            // PAT/PMT packets are not written twice when they would open the segment.
            if (pid == 0 || pid == pmtPid) return // ya van en la cabecera
        }
        current.write(p)
    }

    private fun flush(final: Boolean, durMs: Long = -1) {
        // 376 bytes or less is at most the PAT+PMT header, so nothing is emitted and no sequence
        // number is used.
        if (current.size() <= 188 * 2) return // menos de 3 paquetes: nada útil
        val dur = when {
            durMs > 0 -> durMs
            segStartPts >= 0 && lastPts >= 0 -> ptsDiffMs(segStartPts, lastPts).coerceAtLeast(500)
            else -> (System.currentTimeMillis() - segWallStart).coerceAtLeast(500)
        }
        // startMs is the running total before this segment, so the first segment starts at 0.
        val seg = Segment(nextSeq++, current.toByteArray(), dur, totalMs)
        totalMs += dur
        current = ByteArrayOutputStream()
        segWallStart = System.currentTimeMillis()
        synchronized(lock) {
            segments.addLast(seg)
            // Older segments are dropped so that at most WINDOW are kept. A request for one of
            // them returns null.
            while (segments.size > WINDOW) segments.removeFirst()
            lock.notifyAll()
        }
        if (final) Log.i(TAG, "último segmento ${seg.seq}")
    }

    private fun parsePat(p: ByteArray, start: Int) {
        // The pointer field gives how many bytes to skip before the section. 12 bytes cover the
        // 8-byte header plus one 4-byte entry.
        var off = start + 1 + (p[start].toInt() and 0xFF) // skip pointer
        if (off + 12 > 188) return
        val sectionLen = ((p[off + 1].toInt() and 0x0F) shl 8) or (p[off + 2].toInt() and 0xFF)
        // The section length counts from after the length field, and the 4-byte CRC is excluded.
        val end = (off + 3 + sectionLen - 4).coerceAtMost(184) // sin CRC
        off += 8
        while (off + 4 <= end) {
            val program = ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)
            val mapPid = ((p[off + 2].toInt() and 0x1F) shl 8) or (p[off + 3].toInt() and 0xFF)
            off += 4
            // Program 0 maps to the network PID and is skipped. Only the first real program's PMT
            // is followed.
            if (program != 0) { pmtPid = mapPid; return }
        }
    }

    private fun parsePmt(p: ByteArray, start: Int) {
        var off = start + 1 + (p[start].toInt() and 0xFF)
        if (off + 12 > 188) return
        val sectionLen = ((p[off + 1].toInt() and 0x0F) shl 8) or (p[off + 2].toInt() and 0xFF)
        val progInfoLen = ((p[off + 10].toInt() and 0x0F) shl 8) or (p[off + 11].toInt() and 0xFF)
        var pos = off + 12 + progInfoLen
        val end = (off + 3 + sectionLen - 4).coerceAtMost(188)
        while (pos + 5 <= end) {
            val st = p[pos].toInt() and 0xFF
            val epid = ((p[pos + 1].toInt() and 0x1F) shl 8) or (p[pos + 2].toInt() and 0xFF)
            val esLen = ((p[pos + 3].toInt() and 0x0F) shl 8) or (p[pos + 4].toInt() and 0xFF)
            // The first elementary stream is the fallback for timing when no known video type is
            // listed.
            if (anyPid < 0) anyPid = epid
            if (videoPid < 0 && st in VIDEO_TYPES) { videoPid = epid; videoType = st }
            pos += 5 + esLen
        }
    }

    /** PTS de 90 kHz de un paquete PES que arranca en `off`, o -1. */
    private fun pesPts(p: ByteArray, off: Int): Long {
        if (off + 14 > 188) return -1
        if (p[off].toInt() != 0 || p[off + 1].toInt() != 0 || p[off + 2].toInt() != 1) return -1
        if (p[off + 7].toInt() and 0x80 == 0) return -1 // sin PTS
        // The 33 PTS bits are split 3/15/15 across five bytes with marker bits, which the masks
        // drop.
        val a = (p[off + 9].toLong() and 0x0E) shl 29
        val b = (p[off + 10].toLong() and 0xFF) shl 22
        val c = (p[off + 11].toLong() and 0xFE) shl 14
        val d = (p[off + 12].toLong() and 0xFF) shl 7
        val e = (p[off + 13].toLong() and 0xFE) ushr 1
        return a or b or c or d or e
    }

    /** true si el PES contiene un arranque de keyframe (H.264/HEVC/MPEG-2/MPEG-4) dentro del paquete. */
    private fun isKeyframe(p: ByteArray, off: Int): Boolean {
        // Byte off+8 is the PES header data length, and the payload follows that header.
        var i = off + 9 + (if (off + 8 < 188) p[off + 8].toInt() and 0xFF else 0)
        while (i + 3 < 188) {
            if (p[i].toInt() == 0 && p[i + 1].toInt() == 0 && p[i + 2].toInt() == 1) {
                val nal = p[i + 3].toInt() and 0xFF
                val key = if (videoType == 0x24) { // HEVC: tipos 16..21 = IRAP
                    val t = (nal ushr 1) and 0x3F
                    t in 16..21 || t == 32
                } else if (videoType == 0x01 || videoType == 0x02) { // MPEG-1/2: secuencia / GOP
                    nal == 0xB3 || nal == 0xB8
                } else if (videoType == 0x10) { // MPEG-4: VOS / I-VOP
                    nal == 0xB0 || (nal == 0xB6 && i + 4 < 188 && (p[i + 4].toInt() and 0xC0) == 0)
                } else {
                    val t = nal and 0x1F
                    t == 5 || t == 7 // IDR / SPS
                }
                if (key) return true
            }
            i++
        }
        return false
    }

    private fun ptsDiffMs(a: Long, b: Long): Long {
        var d = b - a
        // PTS is a 33-bit counter that wraps, so adding 2^33 keeps the gap positive. For example,
        // a = 2^33 - 9000 and b = 9000 give 18000 ticks, which is 200 ms.
        if (d < 0) d += 1L shl 33
        return d / 90
    }

    private class Segment(val seq: Long, val bytes: ByteArray, val durationMs: Long, val startMs: Long)

    companion object {
        private const val TAG = "TsSegmenter"
        private const val TARGET_MS = 4_000L
        private const val MAX_MS = 10_000L
        private const val LIST_SIZE = 6
        /** Segmentos guardados. El reparto lleva el puntero y los pide seguidos. */
        private const val WINDOW = 12
        /** VOD: cuántos segmentos por delante del minuto actual ofrecer en cada refresco. */
        private const val VOD_AHEAD = 3
        /** VOD: segmentos que la fuente puede adelantarse al reparto antes de esperar. */
        private const val AHEAD = 8
        private val VIDEO_TYPES = setOf(0x01, 0x02, 0x1B, 0x24, 0x10) // MPEG1/2, AVC, HEVC, MPEG4
    }
}
