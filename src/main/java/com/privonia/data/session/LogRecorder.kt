/*
 * Captures selected logcat output into a pair of size-capped files under the app's files directory
 * and reads them back as a tail. start launches a background daemon thread that first moves any
 * non-empty current log into the previous slot. It then loops: it runs logcat, appends lines to
 * the current file, rotates that file once it passes the limit, and restarts five seconds after
 * each stream ends or fails. tail reads the previous file before the current one, so the newest
 * lines come last.
 */
package com.privonia.data.session

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.ArrayDeque
import kotlin.text.Charsets

object LogRecorder {
    /**
     * The size check runs after each line is written, so the current file can exceed this limit by
     * one line before it rotates.
     */
    private const val MAX_BYTES = 512 * 1024L

    @Volatile private var started = false
    @Volatile private var process: Process? = null

    private fun dir(context: Context): File =
        File(context.filesDir, "applog").apply { mkdirs() }

    fun currentFile(context: Context): File = File(dir(context), "current.log")
    fun previousFile(context: Context): File = File(dir(context), "previous.log")

    fun start(context: Context) {
        // The flag is never reset, so once it is set, later calls return at once.
        if (started) return
        started = true
        val ctx = context.applicationContext
        Thread(
            { runLoop(ctx) },
            "log-recorder"
        ).apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    private fun runLoop(context: Context) {
        val current = currentFile(context)
        if (current.exists() && current.length() > 0L) {
            previousFile(context).delete()
            current.renameTo(previousFile(context))
        }
        while (true) {
            runCatching { recordOnce(context) }
                .onFailure { Log.i("RangerStream", "logrecorder: $it") }
            Thread.sleep(5_000)
        }
    }

    private fun recordOnce(context: Context) {
        // "-T 1" starts near the newest entry instead of dumping the whole buffer. "-s" silences
        // other tags, keeping every RangerStream line but only errors from the listed tags.
        val proc = Runtime.getRuntime().exec(
            arrayOf(
                "logcat", "-v", "time", "-T", "1",
                "-s", "RangerStream:*",
                "ExoPlayerImplInternal:E",
                "MediaCodecRenderer:E",
                "CCodec:E", "ACodec:E", "MediaCodec:E",
                "AndroidRuntime:E"
            )
        )
        process = proc
        val file = currentFile(context)
        var writer = BufferedWriter(
            OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8),
            8 * 1024
        )
        try {
            proc.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    // Each line is cut to 1000 characters and flushed immediately, so
                    // file.length() reflects it for the rotation check.
                    writer.write(line.take(1000))
                    writer.newLine()
                    writer.flush()
                    // Rotate the current log into the previous one once it grows too large
                    if (file.length() > MAX_BYTES) {
                        writer.close()
                        previousFile(context).delete()
                        file.renameTo(previousFile(context))
                        writer = BufferedWriter(
                            OutputStreamWriter(
                                FileOutputStream(currentFile(context), true),
                                Charsets.UTF_8
                            ),
                            8 * 1024
                        )
                    }
                }
            }
        } finally {
            runCatching { writer.close() }
            proc.destroy()
        }
    }

    fun tail(context: Context, maxLines: Int, maxChars: Int): List<String> {
        val out = ArrayDeque<String>(maxLines + 1)
        for (f in listOf(previousFile(context), currentFile(context))) {
            if (!f.exists()) continue
            runCatching {
                f.bufferedReader().useLines { lines ->
                    for (l in lines) {
                        out.addLast(l.take(maxChars))
                        if (out.size > maxLines) out.removeFirst()
                    }
                }
            }
        }
        return out.toList()
    }
}
