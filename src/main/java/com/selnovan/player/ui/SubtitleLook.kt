/*
 * Holds the option tables for subtitle size, text color and background, and turns the choices
 * stored in AppConfig into a media3 caption style on a PlayerView. The label helpers and apply
 * read the same tables, so menu text and the applied look agree. Unknown keys and out-of-range
 * indexes fall back to Medium, White and Dark box. apply reads cfg once per call and pushes a
 * fixed style.
 */
package com.selnovan.player.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.selnovan.engine.AppConfig

/**
 * Global subtitle look: text size, text color, background.
 * Applied to an ExoPlayer PlayerView via [apply].
 */
object SubtitleLook {

    /** Text-size options: label -> fractional size of view height. */
    val sizes = listOf(
        "Small" to 0.042f,
        "Medium" to 0.0533f,
        "Large" to 0.07f,
        "Extra large" to 0.09f
    )

    /** Text-color options: key -> (label, ARGB). */
    val colors = listOf(
        "white" to ("White" to 0xFFFFFFFFL),
        "yellow" to ("Yellow" to 0xFFFFEB3BL),
        "cyan" to ("Cyan" to 0xFF00F2FEL),
        "green" to ("Green" to 0xFF7CFC00L)
    )

    /** Background options: key -> label. */
    val backgrounds = listOf(
        "none" to "None (outline only)",
        "box" to "Dark box",
        "solid" to "Solid black",
        "shadow" to "Shadow"
    )

    /**
     * An index outside 0..3, such as -1 or 4, yields sizes[1], so the label is "Medium".
     */
    fun sizeLabel(i: Int) = sizes.getOrElse(i) { sizes[1] }.first

    fun colorLabel(k: String) = colors.firstOrNull { it.first == k }?.second?.first ?: "White"

    fun bgLabel(k: String) = backgrounds.firstOrNull { it.first == k }?.second ?: "Dark box"

    /** Apply the configured subtitle look to a PlayerView. */
    fun apply(view: PlayerView, cfg: AppConfig) {
        // Without a subtitle view there is nothing to style, so the call returns silently.
        val sv = view.subtitleView ?: return
        // Colors are stored as Long, and toInt keeps the low 32 bits, so 0xFFFFEB3BL becomes the
        // packed ARGB Int the caption style expects.
        val textColor = colors.firstOrNull { it.first == cfg.subtitleColor }
            ?.second?.second?.toInt() ?: 0xFFFFFFFF.toInt()

        // Any key other than "solid", "none" or "shadow", including "box", takes the else branch:
        // black at alpha 0xB3 (179 of 255, about 70% opaque) with no edge.
        val (bg, edge) = when (cfg.subtitleBg) {
            "solid" -> Pair(0xFF000000.toInt(), CaptionStyleCompat.EDGE_TYPE_NONE)
            "none" -> Pair(Color.Transparent.toArgb(), CaptionStyleCompat.EDGE_TYPE_OUTLINE)
            "shadow" -> Pair(Color.Transparent.toArgb(), CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW)
            else -> Pair(0xB3000000.toInt(), CaptionStyleCompat.EDGE_TYPE_NONE) // dark box
        }

        // Both embedded flags are off so styling and font sizes carried in the subtitle track
        // cannot override the user's choice.
        sv.setApplyEmbeddedStyles(false)
        sv.setApplyEmbeddedFontSizes(false)
        sv.setStyle(
            CaptionStyleCompat(
                textColor,
                bg,
                Color.Transparent.toArgb(),
                edge,
                0xFF000000.toInt(),
                null
            )
        )
        // The same fallback as sizeLabel applies, so subtitleSize 2 gives 0.07 of the view height
        // and 7 gives 0.0533.
        sv.setFractionalTextSize(sizes.getOrElse(cfg.subtitleSize) { sizes[1] }.second)
        sv.setBottomPaddingFraction(0.06f)
    }
}
