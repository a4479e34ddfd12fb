/*
 * Shows a full-screen ambient view that cycles through pictures with a slow zoom and crossfade,
 * under a bottom gradient with a clock and the current picture's title. A coroutine keyed on the
 * picture list loads each image through Coil's singleton loader. On success it writes the
 * picture's position into index and sets ready, and the layout reads those two states to choose
 * what to draw. A second producer refreshes the clock text on a fixed period. Until the first
 * picture loads, only black, the gradient and the clock are drawn.
 */
package com.selnovan.player.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.selnovan.engine.AmbientPicture
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ambient screensaver: slow zoom over a gallery of pictures with a live clock.
 */
@Composable
fun ScreensaverOverlay(pictures: List<AmbientPicture>, clock24: Boolean) {
    // Keyed on pictures, so a new list resets position and readiness when the effect below
    // restarts.
    var index by remember(pictures) { mutableIntStateOf(0) }
    var ready by remember(pictures) { mutableStateOf(false) }
    val context = LocalContext.current
    // Preload each picture and only switch to it once it loaded successfully;
    // failed pictures are skipped. Stops when a full round finds none loadable.
    LaunchedEffect(pictures) {
        val coil = SingletonImageLoader.get(context)
        // Starting at -1 makes position 0 the first candidate; with 3 pictures, i goes 0, 1, 2,
        // then back to 0.
        var i = -1
        while (true) {
            var shown = false
            // This tries each picture at most once per round. With an empty list the loop body
            // never runs, so there is no modulo by zero, shown stays false and ready never turns
            // true.
            for (attempt in 0 until pictures.size) {
                val next = (i + 1) % pictures.size
                // A thrown load error counts as a failure, the same as a non-success result.
                val ok = runCatching {
                    coil.execute(
                        ImageRequest.Builder(context).data(pictures[next].url).size(1920, 1080).build(),
                    ) is SuccessResult
                }.getOrDefault(false)
                // i advances whether or not the load worked, so the next attempt moves on to the
                // following picture.
                i = next
                if (ok) {
                    index = i
                    ready = true
                    // Each picture is held for 14 s plus however long loading the next one takes.
                    delay(14000)
                    shown = true
                    break
                }
            }
            if (!shown) break
        }
    }
    // Keyed on clock24, so changing the format restarts with a new formatter; the text stays empty
    // until the first tick.
    val clock by produceState(initialValue = "", clock24) {
        val fmt = SimpleDateFormat(if (clock24) "HH:mm" else "h:mm a", Locale.getDefault())
        while (true) {
            value = fmt.format(Date())
            // The displayed minute can lag the real one by up to 15 s.
            delay(15_000)
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (ready) {
            Crossfade(targetState = index, animationSpec = tween(1800), label = "saver") { idx ->
                val zoom = remember { Animatable(1f) }
                // Zooms from 1.0 to 1.07 over 15 s, slightly longer than the 14 s hold, so the
                // image keeps moving until the next crossfade.
                LaunchedEffect(idx) { zoom.animateTo(1.07f, tween(15000, easing = LinearEasing)) }
                // Clipping keeps the enlarged image inside the screen.
                Box(Modifier.fillMaxSize().clipToBounds()) {
                    RetryImage(
                        pictures[idx].url,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { scaleX = zoom.value; scaleY = zoom.value },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xAA000000)))),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(start = 56.dp, bottom = 44.dp)) {
            Text(clock, color = Color.White, fontSize = 54.sp, fontWeight = FontWeight.Light)
            // pictures is indexed only once ready, because before a successful load index 0 may
            // not exist.
            val title = if (ready) pictures[index].title else ""
            if (title.isNotBlank()) Text(title, color = Color.White.copy(alpha = .75f), fontSize = 14.sp, maxLines = 1)
        }
    }
}
