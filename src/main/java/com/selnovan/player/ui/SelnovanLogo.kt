package com.selnovan.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Logo Signature Selnovan ─────────────────────────────────────────────────────
//  Icône : deux triangles qui convergent (V géométrique)
//  Logotype : "ELIX" à droite de l'icône
//  Couleurs : #00F2FE (cyan) + #FF007F (rose)

val SelnovanCyan = Color(0xFF00F2FE)
val SelnovanPink = Color(0xFFFF007F)

/**
 * Logo Selnovan — icône diagonale + logotype + slogan optionnel.
 *
 * Design : deux triangles diagonaux qui convergent,
 * suivis de "ELIX" en blanc, graisse Black.
 *
 * @param size      Taille de l'icône (hauteur de référence = size).
 * @param showSlogan Affiche "PLAY BEYOND LIMITS" en dessous.
 * @param modifier  Modifier externe (centrage, padding, etc.).
 */
@Composable
fun SelnovanLogo(
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    showSlogan: Boolean = true
) {
    val baseSize = size.value
    // Every spacing and text size follows this ratio: at 56.dp, scale = 2, giving 32 sp "ELIX" and
    // an 8 dp spacer. Sizes in sp also follow the system font scale, which the dp icon does not.
    val scale = baseSize / 28f   // facteur d'échelle vs taille nominale

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // ── Icône diagonale ──────────────────────────────────────────────
            Canvas(modifier = Modifier.size(size)) {
                // Pixel units per viewBox unit: a 120 px wide canvas gives s = 1, a 60 px one
                // gives s = 0.5. Every x and y below is in viewBox units.
                val s = this.size.width / 120f   // échelle de dessin du viewBox 0 0 120 120

                // Triangle cyan (gauche)
                val cyanPath = Path().apply {
                    // Four points, not three: the left shape runs from the top edge down to the
                    // shared spine x = 60, from y 50 to 120. The 35–85 gap between the two shapes
                    // forms the V notch.
                    moveTo(0f,         0f)
                    lineTo(35f * s,    0f)
                    lineTo(60f * s,    50f * s)
                    lineTo(60f * s,    120f * s)
                    close()
                }
                // With no start or end given, the gradient spans the canvas diagonally from its
                // top-left corner.
                drawPath(
                    path  = cyanPath,
                    brush = Brush.linearGradient(
                        colors = listOf(SelnovanCyan, Color(0xFF0066FF))
                    )
                )

                // Triangle rose (droite)
                val pinkPath = Path().apply {
                    // This mirrors the cyan points around x = 60 (120 − 35 = 85), so both shapes
                    // meet on the same spine.
                    moveTo(120f * s,   0f)
                    lineTo(85f * s,    0f)
                    lineTo(60f * s,    50f * s)
                    lineTo(60f * s,    120f * s)
                    close()
                }
                drawPath(
                    path  = pinkPath,
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0xFF0052D4), Color(0xFF7928CA), SelnovanPink)
                    )
                )
            }

            // The text's offset below moves only where it is drawn, not its layout size. The Row
            // still reserves this width, and the visible gap is 4 − 4 = 0.
            Spacer(Modifier.width((4f * scale).dp))

            // ── Logotype principal ───────────────────────────────────────────
            Text(
                text       = "ELIX",
                color      = Color.White,
                fontSize   = (16f * scale).sp,
                fontWeight = FontWeight.Black,
                modifier   = Modifier.offset(x = (-4f * scale).dp)
            )
        }

        // ── Slogan (optionnel) ───────────────────────────────────────────────
        if (showSlogan) {
            Spacer(Modifier.height((5f * scale).dp))
            Text(
                text          = "PLAY BEYOND LIMITS",
                style         = TextStyle(
                    brush         = Brush.linearGradient(
                        colors = listOf(Color(0xFF5BF7FF), Color(0xFFFF5CA8))
                    ),
                    fontSize      = (5.4f * scale).sp,
                    fontWeight    = FontWeight.Black,
                    letterSpacing = (2.2f * scale).sp
                ),
                modifier = Modifier.padding(start = (2f * scale).dp)
            )
        }
    }
}
