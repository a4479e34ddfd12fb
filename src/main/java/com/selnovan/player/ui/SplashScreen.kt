/*
 * Shows the logo centered on black with a faint radial glow, then calls onDone after a fixed 1600
 * ms delay.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onDone: () -> Unit = {}) {
    // Keyed on Unit, so recomposition does not restart the delay; if the splash leaves composition
    // first, the coroutine is cancelled and onDone never runs.
    LaunchedEffect(Unit) { delay(1600); onDone() }

    // The glow radius is 0.8 of the width, e.g. 1536 px on a 1920 px screen, reaching past both
    // side edges.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .drawBehind {
                // subtle glow behind the logo
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFF002244).copy(alpha = 0.16f), Color.Transparent),
                        center = Offset(size.width / 2f, size.height / 2f),
                        radius = size.width * 0.8f
                    )
                )
            },
        contentAlignment = Alignment.Center
    ) {
        SelnovanLogo(size = 120.dp)
    }
}

@PreviewScreenSizes
@Composable
fun PreviewSplash() = SplashScreen()
