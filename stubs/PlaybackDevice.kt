// Stands in for the TV's media decoders under Robolectric: pass-through "decoders" for the formats of the
// stand-ins' clip (H.264 video, AAC audio) registered with Robolectric's ShadowMediaCodec and
// ShadowMediaCodecList, so ExoPlayer finds codecs and playback runs to "playing" and to the end.
package stubs

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object PlaybackDevice {
    /** Registers the decoders; call once per test (Robolectric resets codecs between tests). */
    fun install() {
        decoder(MediaFormat.MIMETYPE_VIDEO_AVC, video = true)
        decoder(MediaFormat.MIMETYPE_AUDIO_AAC, video = false)
    }

    private fun decoder(mime: String, video: Boolean) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .apply {
                if (video) {
                    setProfileLevels(arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51
                    }))
                    setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                }
            }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("stand-in.${mime.replace('/', '.')}")
                .setIsEncoder(false).setCapabilities(caps).build()
        )
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input: ByteBuffer, output: ByteBuffer ->
            output.put(input)
        })
    }
}
