package com.privonia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TsStitcherTest {
    /** A 188-byte TS packet of [pid]; with [pts], it opens a PES carrying that 33-bit timestamp. */
    private fun packet(pid: Int, pts: Long? = null) = ByteArray(188) { 0xFF.toByte() }.also { b ->
        b[0] = 0x47; b[1] = ((if (pts != null) 0x40 else 0) or (pid shr 8)).toByte(); b[2] = pid.toByte(); b[3] = 0x10
        if (pts != null) {
            intArrayOf(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5).forEachIndexed { i, v -> b[4 + i] = v.toByte() }
            b[13] = (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte()
            b[14] = (pts shr 22).toByte()
            b[15] = (((pts shr 14) and 0xFE) or 1).toByte()
            b[16] = (pts shr 7).toByte()
            b[17] = (((pts shl 1) and 0xFE) or 1).toByte()
        }
    }

    /** Packets of [packets] that pass. */
    private fun TsStitcher.kept(vararg packets: ByteArray): Int {
        val input = packets.reduce(ByteArray::plus)
        return filter(input, 0, input.size, ByteArray(input.size)) / 188
    }

    @Test fun aNewClockOnAReconnectionDropsEverythingUntilTheNextConnection() {
        val s = TsStitcher()
        s.beginConnection()
        assertEquals(3, s.kept(packet(256, 90_000), packet(256), packet(256, 180_000)))
        s.beginConnection()
        // Same clock, 1 s further on: kept.
        assertEquals(1, s.kept(packet(256, 270_000)))
        s.beginConnection()
        // 20 s ahead of the last timestamp: a new clock, and nothing passes, other PIDs included.
        assertEquals(0, s.kept(packet(256, 270_000 + 20 * 90_000L), packet(257)))
        assertTrue(s.clockMismatch)
        s.beginConnection()
        assertFalse(s.clockMismatch)
        // 70 s behind is a new clock too.
        assertEquals(0, s.kept(packet(256, 270_000 - 70 * 90_000L + (1L shl 33))))
    }

    @Test fun timestampsThatDoNotAdvanceAreDroppedWithThePacketsThatFollowThem() {
        val s = TsStitcher()
        s.beginConnection()
        assertEquals(2, s.kept(packet(256, 180_000), packet(256, 90_000), packet(256), packet(256, 270_000)))
        // Across the 33-bit wrap the clock still advances.
        assertEquals(2, s.kept(packet(300, (1L shl 33) - 100), packet(300, 100)))
        // Packets without a sync byte never pass.
        assertEquals(0, s.kept(packet(256).also { it[0] = 0 }))
    }
}
