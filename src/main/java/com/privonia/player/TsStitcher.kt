package com.privonia.player

/**
 * Filtro de timestamps para [StitchedTsDataSource] (modo ultra).
 *
 * Por PID se sigue el último timestamp aceptado; los paquetes de un PID cuyo timestamp
 * retrocede se omiten (y los paquetes sin timestamp que los siguen) hasta que el reloj
 * vuelve a avanzar.
 *
 * Detección "reloj nuevo": en el primer PID con historial de cada conexión, un salto
 * de más de 60 s hacia atrás o de más de 10 s hacia adelante = reloj nuevo; desde ahí
 * no pasa ningún paquete hasta la siguiente conexión.
 *
 * Lógica pura (sin dependencias Android de I/O).
 */
class TsStitcher {

    /** Se activa al detectar un reloj nuevo; se limpia en [beginConnection]. */
    var clockMismatch = false
        private set

    /**
     * Not cleared between connections, so a new connection's timestamps are compared with the
     * previous connection's.
     */
    private val last = HashMap<Int, Long>()  // último timestamp aceptado por PID
    private val forward = HashMap<Int, Boolean>() // si el último timestamp del PID avanzó
    private var checked = false

    /** Limpiar al abrir una conexión nueva. */
    fun beginConnection() {
        // Reset per connection, so timestamp-less packets follow only this connection's latest
        // verdict for their PID.
        forward.clear()
        checked = false
        clockMismatch = false
    }

    /**
     * Filtra `len` bytes (`n*188`) desde `input[offset]`, escribe los paquetes que se quedan
     * en `out` y devuelve cuántos escribió (múltiplo de 188). `input`/`out` no deben solaparse.
     */
    fun filter(input: ByteArray, offset: Int, len: Int, out: ByteArray): Int {
        var wn = 0
        val end = offset + len
        var r = offset
        while (r + PACKET <= end) {
            // Packets without a sync byte are dropped, and so are all packets after a mismatch.
            if (input[r] == SYNC && !clockMismatch) {
                val pid = ((input[r + 1].toInt() and 0x1F) shl 8) or (input[r + 2].toInt() and 0xFF)
                var keep = true
                val ts = pesTimestamp(input, r)
                if (ts != null) {
                    val prev = last[pid]
                    // Only the first timestamped packet on a PID with history checks for a new
                    // clock.
                    if (!checked && prev != null) {
                        checked = true
                        // Solo se compara una vez por conexión.
                        val delta = signed(ts - prev)
                        if (delta < -MAX_BEHIND || delta > MAX_AHEAD) {
                            clockMismatch = true
                            keep = false
                        }
                    }
                    if (keep) {
                        val lo = last[pid]
                        // Solo pasa si avanza respecto al último aceptado del PID.
                        val fwd = lo == null || signed(ts - lo) > 0
                        forward[pid] = fwd
                        if (fwd) last[pid] = ts
                        keep = fwd
                    }
                } else {
                    val f = forward[pid]
                    // Before a timestamp arrives on this connection, only PIDs never seen before
                    // are kept.
                    keep = f ?: (pid !in last) // sin historial = recién visto, no es omisión
                }
                if (keep) {
                    System.arraycopy(input, r, out, wn, PACKET)
                    wn += PACKET
                }
            }
            r += PACKET
        }
        return wn
    }

    companion object {
        const val PACKET = 188
        private const val SYNC = 0x47.toByte()
        private const val WRAP = 1L shl 33

        // Salto fuera de esta banda (90 kHz) = reloj nuevo.
        private const val MAX_BEHIND = 60L * 90_000L
        /**
         * 60 s is 5,400,000 ticks behind, and 10 s is 900,000 ticks ahead.
         */
        private const val MAX_AHEAD = 10L * 90_000L

        private fun signed(diff: Long): Long {
            // Maps any difference to [-2^32, 2^32) modulo 2^33, so a wrap counts as forward: ts
            // 100 after 2^33 − 100 gives +200.
            val z = ((diff % WRAP) + WRAP) % WRAP
            return if (z >= WRAP / 2) z - WRAP else z
        }

        private fun pesByte(b: ByteArray, o: Int, i: Int): Long = (b[o + i].toInt() and 0xFF).toLong()

        /**
         * Timestamp de 33 bits (90 kHz) del paquete `r` si abre un PES con PTS: el DTS si
         * lo trae y cabe en el paquete, si no el PTS; null si no hay.
         */
        fun pesTimestamp(b: ByteArray, r: Int): Long? {
            // Only packets with payload_unit_start set can begin a PES.
            if ((b[r + 1].toInt() and 0x40) == 0) return null
            val af = b[r + 3].toInt() shr 4
            var pos = r + 4
            // Skips the adaptation field, which is its length byte plus that many bytes.
            if (af and 0x2 != 0) pos += 1 + (b[pos].toInt() and 0xFF)
            if (af and 0x1 == 0) return null
            // Needs the 9-byte PES header plus a 5-byte PTS inside this packet.
            if (pos + 14 > r + PACKET) return null
            if (b[pos] != 0.toByte() || b[pos + 1] != 0.toByte() || b[pos + 2] != 1.toByte()) return null
            // 0x80 in the flags byte means a PTS is present. 0xC0 below means a DTS follows it.
            if (b[pos + 7].toInt() and 0x80 == 0) return null
            val p5 = if (b[pos + 7].toInt() and 0xC0 == 0xC0 && (pos - r) + 19 <= PACKET) pos + 14 else pos + 9
            // Reassembles 3+15+15 bits around the marker bits of the 5-byte field.
            return (pesByte(b, p5, 0) shr 1 and 0x7) shl 30 or
                (pesByte(b, p5, 1) shl 22) or
                (pesByte(b, p5, 2) shr 1 shl 15) or
                (pesByte(b, p5, 3) shl 7) or
                (pesByte(b, p5, 4) shr 1)
        }
    }
}
