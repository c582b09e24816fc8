/*
 * Forwards each write to out and mirrors it into copy, counting every written byte in the shared
 * copied counter, which can keep counting across streams.
 */
package com.privonia.app.cast

import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref

/**
 * Пишет в out и копирует первые 400 МБ в локальный файл;
 * ошибки записи копии игнорируются.
 */
class CaptureStream(
    private val out: OutputStream,
    private val copied: Ref.LongRef,
    private val copy: FileOutputStream,
) : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        // The limit is checked before the count grows, so a chunk starting under 419430400 is
        // copied whole: at 419430000 with len 1000, all 1000 bytes go to copy.
        if (copied.element < 400L shl 20) runCatching { copy.write(b, off, len) }
        copied.element += len.toLong()
    }
    override fun flush() = out.flush()
    override fun close() {
        // Closing copy first, with failures swallowed, still lets out close.
        runCatching { copy.close() }
        out.close()
    }
}
