// Stand-in of the device's video and audio decoders for the tests, which run under Robolectric: a fake H.264
// decoder and a fake AAC decoder registered with Robolectric's MediaCodecList / MediaCodec shadows, so that
// ExoPlayerEngine finds codecs for the test stream and renders frames. The video decoder passes the access
// unit through (a Surface takes the output); the audio one turns each AAC frame into 1024 silent stereo frames,
// so the audio clock runs at the real rate. Robolectric clears them before each test: register in @Before.
package standin

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object DeviceDecoders {
    fun register() {
        fun codec(name: String, mime: String, levels: List<Pair<Int, Int>>, colors: IntArray?) = ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                    .setProfileLevels(levels.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
                    .apply { if (colors != null) setColorFormats(colors) }.build(),
            ).build(),
        )
        codec("fake.avc.decoder", "video/avc", listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
            CodecProfileLevel.AVCProfileHigh).map { it to CodecProfileLevel.AVCLevel42 }, intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        codec("fake.aac.decoder", "audio/mp4a-latm", listOf(CodecProfileLevel.AACObjectLC to 0, CodecProfileLevel.AACObjectHE to 0), null)
        ShadowMediaCodec.addDecoder("fake.avc.decoder", ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024) { inp, out -> out.put(inp) })
        val silence = ByteArray(1024 * 2 * 2)
        ShadowMediaCodec.addDecoder("fake.aac.decoder", ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024) { inp, out ->
            if (inp.hasRemaining()) { inp.position(inp.limit()); out.put(silence) }
        })
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
