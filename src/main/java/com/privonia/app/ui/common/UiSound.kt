/*
 * Synthesizes short sine tones for UI feedback, building and playing each one on its own new
 * thread. tick drops calls that arrive within 60 ms of the last accepted one, while click is never
 * throttled. Any exception while building or playing a tone is swallowed by runCatching.
 */
package com.privonia.app.ui.common

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.sin

/**
 * Tonos sintetizados para feedback. Thread por tono con throttle para no saturar.
 */
object UiSound {
    /**
     * Volatile so that callers on any thread read the latest accepted tick time.
     */
    @Volatile private var lastTick = 0L

    /** Hover de foco/selección — tono agudo corto y bajo volumen (throttled). */
    fun tick() {
        val now = System.currentTimeMillis()
        // For example, calls at 0 ms and 40 ms play once, while a third call at 70 ms plays again.
        if (now - lastTick < 60) return
        lastTick = now
        beep(freq = 880.0, ms = 25, volume = 0.12f)
    }

    /** Pulsación — tono un pelín más fuerte. */
    fun click() = beep(freq = 1320.0, ms = 45, volume = 0.18f)

    private fun beep(freq: Double, ms: Int, volume: Float) {
        Thread {
            runCatching {
                val sr = 22050
                // Sample count uses integer division, so 25 ms at 22050 Hz gives 551 samples.
                val n = ms * sr / 1000
                val pcm = ShortArray(n)
                for (i in 0 until n) {
                    // The envelope falls linearly from 1 toward 0, fading the tone out.
                    val env = 1.0 - i.toDouble() / n
                    pcm[i] = (sin(2.0 * Math.PI * freq * i / sr) * Short.MAX_VALUE * volume * env)
                        .toInt().toShort()
                }
                val track = AudioTrack(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    AudioFormat.Builder().setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                    n * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE,
                )
                track.write(pcm, 0, n)
                track.play()
                // play() returns at once, so the thread waits for the tone plus a 60 ms margin
                // before releasing the track.
                Thread.sleep(ms.toLong() + 60)
                track.release()
            }
        }.start()
    }
}
