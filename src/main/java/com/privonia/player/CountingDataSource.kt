package com.privonia.player

import android.annotation.SuppressLint
import androidx.media3.datasource.DataSource
import java.util.concurrent.atomic.AtomicLong

/**
 * Decorador de [DataSource] que suma cada byte leído (read() > 0) a un contador atómico.
 * El resto de operaciones se delegan tal cual en `upstream`.
 */
@SuppressLint("UnsafeOptInUsageError")
internal class CountingDataSource(
    private val upstream: DataSource,
    private val counter: AtomicLong,
) : DataSource by upstream {

    /**
     * Only positive results are counted, so end of input (a negative result) and zero-length reads
     * leave the counter unchanged.
     */
    override fun read(sink: ByteArray, offset: Int, length: Int): Int {
        val n = upstream.read(sink, offset, length)
        if (n > 0) counter.addAndGet(n.toLong())
        return n
    }

    /**
     * Fábrica que envuelve cada [DataSource] de [delegate] en un [CountingDataSource].
     * - Todos comparten el mismo contador atómico.
     */
    class Factory(
        private val delegate: DataSource.Factory,
        private val counter: AtomicLong,
    ) : DataSource.Factory {
        /**
         * Every source from this factory adds to the same counter, so it holds the total bytes
         * read across all of them.
         */
        override fun createDataSource(): DataSource =
            CountingDataSource(delegate.createDataSource(), counter)
    }
}
