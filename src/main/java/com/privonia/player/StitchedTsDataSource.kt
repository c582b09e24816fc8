/*
 * Joins raw live MPEG-TS from a list of equivalent URLs into one unbounded stream with no seeking,
 * so the player never sees a connection drop. The read loop fills inBuf from the current
 * connection, aligns on the sync byte, and hands whole packets to TsStitcher.filter, which writes
 * the kept ones into outBuf. The caller is then served from outBuf. When a connection ends or
 * fails, reconnect picks a URL and reopens it with backoff. A second clock mismatch in a row ends
 * the input, so the player reopens the source.
 */
package com.privonia.player

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

/**
 * Empalme continuo de `.ts` crudos en vivo: reconexión transparente (el motor no nota
 * el corte), failover entre URLs equivalentes, sin seek. Los paquetes pasan por
 * [TsStitcher]; si detecta un reloj nuevo dos veces seguidas = fin (el motor reabre la URL
 * y arranca con reloj limpio).
 */
@OptIn(UnstableApi::class)
class StitchedTsDataSource(
    private val upstream: DataSource.Factory,
    private val urls: List<String>,
) : BaseDataSource(true) {

    class Factory(
        private val upstream: DataSource.Factory,
        private val urls: List<String>,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = StitchedTsDataSource(upstream, urls)
    }

    private val stitcher = TsStitcher()

    /**
     * Holds 512 packets. outBuf is the same size because filter never writes more bytes than it is
     * given.
     */
    private val inBuf = ByteArray(TsStitcher.PACKET * 512)
    private val outBuf = ByteArray(inBuf.size)
    private var outPos = 0
    private var outLen = 0

    private var current: DataSource? = null
    private var uri: Uri? = null
    private var dataSpec: DataSpec? = null

    private var index: Int = preferred
    private var connStart = 0L
    /**
     * Counts bytes that filter kept on the current connection; reconnect uses it to tell a dead
     * connection from a working one.
     */
    private var fresh = 0L
    private var failures = 0
    private var mismatches = 0
    private var conns = 0

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        connect()
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    private fun connect() {
        while (true) {
            // floorMod wraps the index, which only ever grows, into range; for example, index 5
            // with 2 URLs picks URL 1.
            val url = urls[Math.floorMod(index, urls.size)]
            val conn = upstream.createDataSource()
            try {
                conn.open(DataSpec(Uri.parse(url)))
                current = conn
                connStart = SystemClock.elapsedRealtime()
                fresh = 0
                // Drops any partial packet left from the old stream, since the new stream's bytes
                // do not continue it.
                inLen = 0
                conns++
                stitcher.beginConnection()
                return
            } catch (e: IOException) {
                runCatching { conn.close() }
                index++
                failures++
                if (failures >= MAX_FAILURES) throw e
                Log.i("RangerStream", "ultra: conexión falló ($failures): ${e.message}")
                // A failed open moves on to the next URL and backs off linearly, e.g. 900 ms after
                // the third failure.
                Thread.sleep(300L * failures)
            }
        }
    }

    private fun reconnect() {
        runCatching { current?.close() }
        current = null
        val lived = SystemClock.elapsedRealtime() - connStart
        // The first mismatch tries another URL. The second consecutive one ends the stream through
        // ClockReset.
        if (stitcher.clockMismatch) {
            mismatches++
            if (mismatches >= 2) throw ClockReset()
            index++
        } else {
            mismatches = 0
            // A connection that lasted at least 15 s becomes the starting URL for future
            // instances; one shorter than 8 s moves on to the next URL.
            if (lived >= 15_000L) preferred = Math.floorMod(index, urls.size)
            if (lived < 8_000L) index++
            failures = if (fresh == 0L && lived < 2_000L) failures + 1 else 0
            if (failures >= MAX_FAILURES) throw IOException("ultra: el panel no responde")
            if (failures > 0) Thread.sleep(300L * failures)
        }
        if (conns % 10 == 0) Log.i("RangerStream", "ultra: $conns conexiones empalmadas")
        connect()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (outPos >= outLen) {
            val conn = current ?: return C.RESULT_END_OF_INPUT
            var n = -1
            try {
                // A read error leaves n at -1, so it is handled like end of stream.
                n = conn.read(inBuf, inLen, inBuf.size - inLen)
            } catch (_: IOException) {
            }
            if (n == -1) {
                try {
                    reconnect()
                    continue
                } catch (e: ClockReset) {
                    Log.i("RangerStream", "ultra: reloj nuevo en el panel → fin (el motor reabre)")
                    return C.RESULT_END_OF_INPUT
                }
            }
            inLen += n
            var sync = 0
            // 0x47 = byte de sync de un paquete TS
            while (sync < inLen && inBuf[sync] != 0x47.toByte()) sync++
            val avail = (inLen - sync) / TsStitcher.PACKET * TsStitcher.PACKET
            outLen = stitcher.filter(inBuf, sync, avail, outBuf)
            outPos = 0
            fresh += outLen
            val rem = inLen - sync - avail
            System.arraycopy(inBuf, sync + avail, inBuf, 0, rem)
            inLen = rem
            // Reloj nuevo sin ningún paquete útil: reconectar.
            if (stitcher.clockMismatch && outLen == 0) {
                try {
                    reconnect()
                } catch (e: ClockReset) {
                    return C.RESULT_END_OF_INPUT
                }
            }
        }
        // Whatever does not fit in the caller's buffer stays in outBuf for the next call.
        val count = minOf(length, outLen - outPos)
        System.arraycopy(outBuf, outPos, buffer, offset, count)
        outPos += count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        runCatching { current?.close() }
        current = null
        // transferEnded must pair with the transferStarted in open, so it runs only once and only
        // after open.
        if (dataSpec != null) {
            dataSpec = null
            transferEnded()
        }
    }

    /**
     * Number of unfiltered bytes at the start of inBuf.
     */
    private var inLen = 0

    private class ClockReset : IOException("reloj nuevo")

    companion object {
        private const val MAX_FAILURES = 10

        /**
         * Shared by every instance, so new sources start on the last URL that stayed up.
         */
        @Volatile
        private var preferred = 0
    }
}
