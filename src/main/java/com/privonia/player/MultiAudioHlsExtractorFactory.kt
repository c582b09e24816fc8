package com.privonia.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.extractor.ts.TsPayloadReader

/**
 * Selección de audio para segmentos HLS MPEG-TS que traen varias pistas de audio muxed en el
 * **mismo** stream.
 *
 * Al sniffear el TS se leen los idiomas de los PIDs de audio del PMT. Con dos o más, se usa el
 * extractor MPEG-TS nativo de Media3 sustituyendo SOLO los readers de audio: únicamente se crea
 * reader para el audio elegido por [chooser]; el resto (vídeo, subtítulos, ID3) va intacto por el
 * reader por defecto. Con ≤1 audio (o si no es TS) se delega al extractor por defecto.
 */
@UnstableApi
class MultiAudioHlsExtractorFactory(
    private val chooser: (List<String>) -> Int,
) : HlsExtractorFactory {

    private val fallback = DefaultHlsExtractorFactory()

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId,
    ): HlsMediaChunkExtractor {
        // sniff moves the peek position, so it is reset before scanning the PMT. The finally
        // resets it again so whichever extractor is chosen starts at the segment start, even if
        // sniffing threw. Any exception falls back to the default extractor.
        val audioLanguages =
            try { if (TsExtractor().sniff(sniffingExtractorInput)) { sniffingExtractorInput.resetPeekPosition(); peekAudioLangs(sniffingExtractorInput) } else null }
            catch (_: Exception) { null } finally { sniffingExtractorInput.resetPeekPosition() }

        if (audioLanguages != null && audioLanguages.size >= 2) {
            // Out-of-range choices are clamped; for example, 5 with three languages becomes 2.
            val chosen = chooser(audioLanguages).coerceIn(0, audioLanguages.size - 1)
            return SingleAudioTsExtractor(muxedCaptionFormats.orEmpty(), timestampAdjuster, chosen)
        }
        // Non-TS input, a failed sniff, an unseen PMT or fewer than two audio tracks all end up
        // here.
        return fallback.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, sniffingExtractorInput, playerId)
    }

    /** Idiomas (en orden) de los PIDs de audio del PMT; null si no se llegó a ver el PMT. */
    private fun peekAudioLangs(input: ExtractorInput): List<String>? {
        val buf = ByteArray(PEEK_BYTES)
        var total = 0
        // peek may return fewer bytes than asked, so this loops until the buffer is full or input
        // ends. Short segments leave total below PEEK_BYTES.
        while (total < PEEK_BYTES) {
            val n = input.peek(buf, total, PEEK_BYTES - total)
            if (n == -1) break
            total += n
        }
        val langs = mutableListOf<String>()
        var sawPmt = false
        val detector = TsExtractor(
            TsExtractor.MODE_SINGLE_PMT,
            TimestampAdjuster(0),
            object : TsPayloadReader.Factory {
                override fun createInitialPayloadReaders() = android.util.SparseArray<TsPayloadReader>()
                override fun createPayloadReader(streamType: Int, esInfo: TsPayloadReader.EsInfo): TsPayloadReader? {
                    sawPmt = true
                    // A missing language becomes "" so that each position still matches the audio
                    // PID order that SingleAudioTsExtractor counts.
                    if (streamType in AUDIO_STREAM_TYPES) langs += (esInfo.language ?: "")
                    // No reader is created, because only the PMT entries are needed here.
                    return null
                }
            },
        )
        detector.init(NoOpOutput)
        var readPos = 0
        // Replays only the peeked bytes, so the real input's read position never advances. Once
        // the buffer is exhausted it reports end of input.
        val peekInput = androidx.media3.extractor.DefaultExtractorInput(
            { data, off, len ->
                if (readPos >= total) C.RESULT_END_OF_INPUT
                else { val n = minOf(len, total - readPos); System.arraycopy(buf, readPos, data, off, n); readPos += n; n }
            },
            0L, C.LENGTH_UNSET.toLong(),
        )
        val holder = PositionHolder()
        // Stops at the first PMT entry, or when read stops returning CONTINUE (for example, at the
        // end of the buffer).
        while (!sawPmt && detector.read(peekInput, holder) == Extractor.RESULT_CONTINUE) {}
        return if (sawPmt) langs else null
    }

    private object NoOpOutput : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = DiscardingTrackOutput()
        override fun endTracks() {}
        override fun seekMap(seekMap: SeekMap) {}
    }

    /** Extractor por chunk: TsExtractor nativo con el reader de audio filtrado a [targetAudio]. */
    class SingleAudioTsExtractor(
        captionFormats: List<Format>,
        timestampAdjuster: TimestampAdjuster,
        targetAudio: Int,
    ) : HlsMediaChunkExtractor {

        private val extractor: TsExtractor
        private val holder = PositionHolder()

        init {
            val defaultFactory = DefaultTsPayloadReaderFactory(0, captionFormats)
            var audioIndex = 0
            extractor = TsExtractor(
                TsExtractor.MODE_SINGLE_PMT,
                timestampAdjuster,
                object : TsPayloadReader.Factory {
                    override fun createInitialPayloadReaders() = defaultFactory.createInitialPayloadReaders()

                    override fun createPayloadReader(streamType: Int, esInfo: TsPayloadReader.EsInfo): TsPayloadReader? {
                        if (streamType in AUDIO_STREAM_TYPES) {
                            // Audio PIDs are counted in PMT order, the same order peekAudioLangs
                            // lists them in, so targetAudio picks the same track.
                            val index = audioIndex++
                            // Sólo el audio elegido; el resto se ignora (no se crea track → no se transmuxean).
                            if (index != targetAudio) return null
                        }
                        return defaultFactory.createPayloadReader(streamType, esInfo)
                    }
                },
            )
        }

        override fun init(output: ExtractorOutput) { extractor.init(output) }

        override fun read(input: ExtractorInput): Boolean {
            val result = extractor.read(UnknownLengthInput(input), holder)
            // false once the TS extractor stops continuing, such as at end of input.
            return result == Extractor.RESULT_CONTINUE
        }

        override fun isPackedAudioExtractor(): Boolean = false
        override fun recreate(): HlsMediaChunkExtractor = throw IllegalStateException("SingleAudioTsExtractor es reutilizable")
        override fun isReusable(): Boolean = true
        override fun onTruncatedSegmentParsed() {}
    }

    /** Devuelve length=UNSET en vez de delegar la longitud al input envuelto. */
    private class UnknownLengthInput(private val input: ExtractorInput) : ExtractorInput by input {
        override fun getLength(): Long = C.LENGTH_UNSET.toLong()
    }

    private companion object {
        /**
         * 256 * 256 = 65536 bytes at most are peeked while looking for the PMT.
         */
        const val PEEK_BYTES = 256 * 256
        val AUDIO_STREAM_TYPES = setOf(
            0x03, 0x04, 0x0F, 0x11, 0x81,
            0x87, 0xAC, 0x82, 0x8A, 0x88, 0x8B, 0x2D,
        )
    }
}
