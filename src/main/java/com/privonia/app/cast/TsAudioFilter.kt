/*
 * Reassembles arbitrary writes into 188-byte TS packets in pending and hands each full packet to
 * packet(). packet() learns the PMT PID from the PAT, rewrites PMT sections in place, drops
 * packets whose PID is in drop, and forwards everything else to out. Packets on the PMT PID that
 * arrive before any PAT are passed through unchanged, because pmtPid is still -1 then. drop is
 * replaced only when a PMT is actually rewritten, so it follows the most recent rewritten PMT.
 */
package com.privonia.app.cast

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * 轻量 MPEG-TS 重写：只保留一条音轨，丢弃其余音频 PID，重算 PMT CRC。
 *
 *  - 非音频 PID 永远透传
 *  - 音频（0x03/04/0F/11/81/87/AC/82/8A/88/8B/2D）只保留第 [keep] 条（从 0 计）
 *  - 音轨少于 2 条或 keep 不小于音轨数时不改写 PMT
 */
internal class TsAudioFilter(
    private val keep: Int,
    private val out: java.io.OutputStream
) : java.io.OutputStream() {
    /**
     * Routes a single byte through the bulk path so packet assembly stays in one place.
     */
    override fun write(b: Int) { write(byteArrayOf(b.toByte()), 0, 1) }
    override fun write(b: ByteArray, off: Int, len: Int) {
        var i = off; val e = off + len
        while (i < e) {
            // Between packets, any byte other than 0x47 is skipped so the stream can
            // resynchronise; bytes inside a packet are copied regardless.
            if (pendLen == 0 && b[i] != SYNC) { i++; continue }
            // Bounded by the room left in pending and the input left, e.g. pendLen 100 with 500
            // bytes left gives take 88.
            val take = minOf(PACKET - pendLen, e - i)
            System.arraycopy(b, i, pending, pendLen, take); pendLen += take; i += take
            if (pendLen == PACKET) { packet(pending); pendLen = 0 }
        }
    }
    override fun flush() = out.flush()
    override fun close() = out.close()

    private val pending = ByteArray(PACKET); private var pendLen = 0
    /**
     * PIDs are 13-bit, so -1 matches no packet until a PAT sets it.
     */
    private var pmtPid = -1
    private val drop = HashSet<Int>()   // 被丢弃的音频 PID

    private fun packet(p: ByteArray) {
        // 13-bit PID from the low 5 bits of byte 1 and all of byte 2, e.g. 0x41 0x00 gives 0x100.
        val pid = ((p[1].toInt() and 0x1f) shl 8) or (p[2].toInt() and 0xff)
        if (drop.contains(pid)) return
        // Bit 0x40 is payload_unit_start_indicator; only such packets begin with a pointer_field.
        if ((p[1].toInt() and 0x40) != 0 && (pid == 0 || pid == pmtPid)) {
            val ps = payloadStart(p)
            if (ps in 0 until PACKET) {
                // The table starts after the pointer_field byte plus the number of bytes it gives.
                val table = ps + 1 + (p[ps].toInt() and 0xff)
                if (pid == 0) readPat(p, table) else rewritePmt(p, table)
            }
        }
        out.write(p, 0, PACKET)
    }

    private fun payloadStart(p: ByteArray): Int {
        // adaptation_field_control: bit 0 means a payload is present, bit 1 means an adaptation
        // field precedes it, whose length byte at offset 4 also counts itself.
        val afc = (p[3].toInt() shr 4) and 3
        if (afc and 1 == 0) return -1
        return if (afc and 2 != 0) 5 + (p[4].toInt() and 0xff) else 4
    }

    private fun readPat(p: ByteArray, t: Int) {
        if (t + 8 > PACKET || p[t].toInt() != 0) return
        // section_length counts from after the length field; subtracting 4 excludes the CRC.
        val end = t + 3 + (((p[t + 1].toInt() and 0xf) shl 8) or (p[t + 2].toInt() and 0xff)) - 4
        var pos = t + 8
        while (pos + 4 <= minOf(end, PACKET)) {
            val prog = ((p[pos].toInt() and 0xff) shl 8) or (p[pos + 1].toInt() and 0xff)
            val pid = ((p[pos + 2].toInt() and 0x1f) shl 8) or (p[pos + 3].toInt() and 0xff)
            pos += 4
            // program_number 0 is skipped; the first other program wins and later ones are
            // ignored.
            if (prog != 0) { pmtPid = pid; return }
        }
    }

    private fun rewritePmt(p: ByteArray, t: Int) {
        if (t + 12 > PACKET || p[t].toInt() != 2) return
        val secLen = ((p[t + 1].toInt() and 0xf) shl 8) or (p[t + 2].toInt() and 0xff)
        // The ES loop ends where the 4 CRC bytes begin.
        val crcStart = t + 3 + secLen - 4
        if (t + 3 + secLen > PACKET) return          // 跨包 PMT 不处理，原样放行
        val piLen = ((p[t + 10].toInt() and 0xf) shl 8) or (p[t + 11].toInt() and 0xff)
        var es = t + 12 + piLen
        val keptEntries = java.io.ByteArrayOutputStream()
        val dropPids = HashSet<Int>()
        var audioCnt = 0; var esCopy = es
        // First pass only counts audio entries; each entry is 5 bytes plus its ES_info_length.
        while (esCopy + 5 <= crcStart) { val st = p[esCopy].toInt() and 0xff; if (st in AUDIO_TYPES) audioCnt++; esCopy += 5 + (((p[esCopy+3].toInt() and 0xf) shl 8) or (p[esCopy+4].toInt() and 0xff)) }
        if (audioCnt >= 2 && keep < audioCnt) {
            var kept = 0; var loop = es
            while (loop + 5 <= crcStart) {
                val st = p[loop].toInt() and 0xff; val epid = ((p[loop+1].toInt() and 0x1f) shl 8) or (p[loop+2].toInt() and 0xff)
                val eil = ((p[loop+3].toInt() and 0xf) shl 8) or (p[loop+4].toInt() and 0xff); val el = 5 + eil
                // Audio entries are numbered in PMT order; only index keep is copied. E.g. keep=1
                // with three audio tracks keeps the second and drops the first and third PIDs.
                if (st in AUDIO_TYPES) { if (kept++ != keep) { dropPids.add(epid); loop += el; continue } }
                keptEntries.write(p, loop, el); loop += el
            }
            drop.clear(); drop.addAll(dropPids)
            // 写回
            val body = keptEntries.toByteArray()
            // body is never longer than the original loop, so writing it back in place fits.
            System.arraycopy(body, 0, p, es, body.size)
            val newSecLen = (es + body.size + 4) - (t + 3)
            p[t + 1] = ((p[t + 1].toInt() and 0xf0) or ((newSecLen shr 8) and 0xf)).toByte()
            p[t + 2] = (newSecLen and 0xff).toByte()
            // CRC covers table_id through the end of the ES loop.
            val crc = crc32Mpeg(p, t, es + body.size)
            p[es + body.size + 0] = (crc ushr 24).toByte()
            p[es + body.size + 1] = (crc ushr 16).toByte()
            p[es + body.size + 2] = (crc ushr 8).toByte()
            p[es + body.size + 3] = (crc).toByte()
            // The section shrank, so the freed tail is filled with 0xff stuffing.
            for (i in (es + body.size + 4) until PACKET) p[i] = 0xff.toByte()
        }
    }

    private companion object {
        // CRC-32/MPEG-2（poly 0x04C11DB7，MSB-first），TS PSI 段用
        fun crc32Mpeg(b: ByteArray, from: Int, to: Int): Int {
            var crc = 0xffffffff.toInt()
            for (i in from until to) {
                crc = crc xor (((b[i].toInt() and 0xff)) shl 24)
                // crc < 0 tests the top bit before the shift.
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
            }
            return crc
        }
        const val PACKET = 188
        const val SYNC: Byte = 0x47
        // 视为音频的 stream_type
        val AUDIO_TYPES = setOf(
            0x03, 0x04, 0x0F, 0x11,      // MPEG-1/MPEG-2 音频、AAC-ADTS、AAC-LATM
            0x81, 0x87,                  // A/52 (AC-3/E-AC-3)
            0xAC,
            0x82, 0x8A,                  // DTS
            0x88, 0x8B,
            0x2D,
        )
    }
}
