package com.selnovan.engine

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Facts actuales del stream: resolución, frame rate, códecs, bitrate y audio
 * tal como los declara el stream.
 */
data class StreamFacts(
    val width: Int? = null,
    val height: Int? = null,
    val frameRate: Float? = null,
    val videoMime: String? = null,
    val videoBitrate: Int? = null, // bits/s declarado
    val audioMime: String? = null,
    val audioChannels: Int? = null,
    val audioSampleRate: Int? = null,
) {
    /** Tier real según la resolución del stream. */
    val actualClass: ActualClass? get() = classify(width, height)

    /** "1920x1080" o null si no hay datos. */
    val resolutionText: String?
        get() = if (width != null && height != null) "${width}x$height" else null

    /** "30 fps" o "29.97 fps"; null si no hay un frame rate útil. */
    val frameRateText: String?
        get() = frameRate?.takeIf { it > 1f }?.let { fps ->
            // Valores casi enteros se muestran sin decimales.
            if (abs(fps - fps.roundToInt()) < 0.01f) "${fps.roundToInt()} fps"
            else "%.2f fps".format(fps)
        }

    /** "H.265 2.5 Mbps" con los datos de video disponibles. */
    val videoText: String?
        get() = listOfNotNull(videoCodecName(videoMime), videoBitrate?.let { bitrateText(it) })
            .joinToString(" ")
            .takeIf { it.isNotBlank() }

    /** "5.1 Dolby Digital 48 kHz" con los datos de audio disponibles. */
    val audioText: String?
        get() {
            // Locale.ROOT guarantees a '.' decimal separator, which the replace depends on: 48000
            // gives "48 kHz", 44100 gives "44.1 kHz".
            val sampleRateText = audioSampleRate?.takeIf { it > 0 }?.let {
                "%.1f kHz".format(Locale.ROOT, it / 1000.0).replace(".0 kHz", " kHz")
            }
            // Each part is optional; with no channels, codec or sample rate the text is null
            // rather than empty.
            return listOfNotNull(audioChannels?.let { channelLabel(it) }, audioCodecName(audioMime), sampleRateText)
                .joinToString(" ")
                .takeIf { it.isNotBlank() }
        }

    companion object {
        /**
         * Clase que representa LA PANTALLA: basta con que UNO de los ejes (ancho
         * o alto) alcance el tier, porque lo que vemos es lo más nítido que pide el
         * stream. Así un 4K apaisado (3840x2160) cuenta como 4K y no como "QHD por
         * su altura"; y un vertical 1080x1920, aunque su ancho sea chico, se
         * reconoce por el alto. Pequeñas variaciones por recorte de barras se
         * absorben con el margen. null si no hay resolución.
         */
        fun classify(width: Int?, height: Int?): ActualClass? {
            // A missing axis counts as 0, so a stream with only one known dimension is still
            // classified by that axis alone.
            val w = width ?: 0
            val h = height ?: 0
            if (w <= 0 && h <= 0) return null
            // Example: 1920x800 gives FHD by width and HD by height, so the result is FHD. The
            // final pick relies on ActualClass ordinals running from best to worst quality.
            val byWidth = when {
                w >= 7000 -> ActualClass.K8
                w >= 3400 -> ActualClass.K4
                w >= 2400 -> ActualClass.QHD
                w >= 1700 -> ActualClass.FHD
                w >= 1100 -> ActualClass.HD
                w > 0 -> ActualClass.SD
                else -> null
            }
            val byHeight = when {
                h >= 4000 -> ActualClass.K8
                h >= 2000 -> ActualClass.K4
                h >= 1300 -> ActualClass.QHD
                h >= 1000 -> ActualClass.FHD
                h >= 650 -> ActualClass.HD
                h > 0 -> ActualClass.SD
                else -> null
            }
            // Gana el tier de MAYOR calidad visual = la resolución de la pantalla.
            return listOfNotNull(byWidth, byHeight).minByOrNull { it.ordinal }
        }

        fun videoCodecName(mime: String?): String? = when (val lower = mime?.lowercase()) {
            "video/hevc" -> "H.265"
            "video/avc" -> "H.264"
            "video/av01" -> "AV1"
            "video/x-vnd.on2.vp9", "video/vp9" -> "VP9"
            "video/mp4v-es" -> "MPEG-4"
            "video/mpeg2" -> "MPEG-2"
            // The null branch keeps the else from dereferencing null; unknown types fall back to
            // the uppercased subtype, e.g. "video/vp8" gives "VP8".
            null -> null
            else -> lower.substringAfter('/').uppercase()
        }

        fun audioCodecName(mime: String?): String? = when (val lower = mime?.lowercase()) {
            "audio/mp4a-latm" -> "AAC"
            "audio/ac3" -> "Dolby Digital"
            "audio/eac3" -> "Dolby Digital Plus"
            "audio/eac3-joc" -> "Dolby Atmos"
            "audio/true-hd" -> "Dolby TrueHD"
            "audio/vnd.dts" -> "DTS"
            "audio/vnd.dts.hd" -> "DTS-HD"
            "audio/mpeg" -> "MP3"
            "audio/mpeg-l2" -> "MP2"
            "audio/opus" -> "Opus"
            "audio/flac" -> "FLAC"
            null -> null
            else -> lower.substringAfter('/').uppercase()
        }

        fun channelLabel(channels: Int): String = when (channels) {
            1 -> "Mono"
            2 -> "Stereo"
            6 -> "5.1"
            8 -> "7.1"
            else -> "$channels ch"
        }

        /**
         * Kbps uses integer division, so 999_999 gives "999 kbps"; 2_500_000 gives "2.5 Mbps".
         */
        fun bitrateText(bitsPerSecond: Int): String =
            if (bitsPerSecond >= 1_000_000) "%.1f Mbps".format(bitsPerSecond / 1_000_000.0)
            else "${bitsPerSecond / 1000} kbps"

        /** ¿La clase real del stream coincide con la calidad rotulada? */
        fun verdict(advertised: Quality?, actual: ActualClass?): QualityVerdict {
            // Either side missing means no comparison is possible.
            if (advertised == null || actual == null) return QualityVerdict.UNKNOWN
            // Lower rank means higher quality; actual.rank is compared on the same scale.
            val advertisedRank = when (advertised) {
                Quality.UHD -> 0
                Quality.FHD -> 1
                Quality.HD -> 2
                Quality.SD -> 3
            }
            return when {
                // Example: labelled FHD (rank 1) with an actual rank of 2 is LOWER.
                actual.rank > advertisedRank -> QualityVerdict.LOWER
                actual.rank < advertisedRank -> QualityVerdict.BETTER
                else -> QualityVerdict.VERIFIED
            }
        }
    }
}
