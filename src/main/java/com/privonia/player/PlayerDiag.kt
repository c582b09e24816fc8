package com.privonia.player

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.privonia.domain.i18n.AppLanguage

/**
 * Información de diagnóstico del reproductor.
 */
object PlayerDiag {

    /** Una línea por tipo (AVC/HEVC) con hasta tres decoders del dispositivo. */
    fun decoderLines(): String = buildString {
        for (mime in listOf("video/avc", "video/hevc")) {
            // A failed decoder query yields an empty list, which is shown as the localized "none"
            // text instead of aborting the report.
            val names = runCatching {
                MediaCodecUtil.getDecoderInfos(mime, /*secure*/ false, /*tunneling*/ false)
                    .map { it.name }
            }.getOrDefault(emptyList())
            // Shows at most three names, and only the MIME subtype ("avc", "hevc") is printed.
            append("Decoders ${mime.substringAfter('/')}: ${names.take(3).joinToString(", ").ifEmpty { AppLanguage.str(R.string.coreplayer_decoders_none) }}\n")
        }
    }.trimEnd('\n')
}
