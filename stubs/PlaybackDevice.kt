// Stands in for the TV's video decoder under Robolectric: a pass-through "decoder" for the stand-ins' clip
// (H.264) registered with Robolectric's ShadowMediaCodec and ShadowMediaCodecList, so ExoPlayer finds a codec and
// playback runs to "playing" and to the end. No audio decoder: the shadow reports each output buffer at its
// input's size, which is no whole number of PCM samples, so the clip's audio track is left unplayed and the
// player's clock is Robolectric's.
package stubs

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object PlaybackDevice {
    private const val NAME = "stand-in.video.avc"

    /** Registers the decoder; call once per test (Robolectric resets codecs between tests). */
    fun install() {
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51
            }))
            .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME)
                .setIsEncoder(false).setCapabilities(caps).build()
        )
        // The shadow finds a decoder by the codec name ExoPlayer opens it with.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input: ByteBuffer, output: ByteBuffer ->
            output.put(input)
        })
    }
}
