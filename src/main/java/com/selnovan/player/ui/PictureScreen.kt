/*
 * Shows a list of pictures one at a time over the whole screen, starting at a given index and
 * stepping with the D-pad. The index is state keyed on the list, so passing a new list resets it.
 * Each item's bytes are read on the IO dispatcher through LocalFiles.read and handed to Coil's
 * AsyncImage, moving through loading, error and image states. The box takes focus on entry so it
 * receives the arrow keys, and Back calls the controller's closePictures.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.selnovan.engine.LocalFiles
import com.selnovan.player.AppController
import com.selnovan.player.PictureItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One picture over the whole screen; Left/Right go through the list, Back closes. */
@Composable
fun PictureScreen(ctrl: AppController, items: List<PictureItem>, index: Int) {
    // Clamps the start index into range: 7 with 5 items gives 4; with an empty list
    // coerceAtLeast(0) makes the range 0..0, so i starts at 0.
    var i by remember(items) { mutableIntStateOf(index.coerceIn(0, (items.size - 1).coerceAtLeast(0))) }
    val focus = remember { FocusRequester() }
    BackHandler { ctrl.closePictures() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(focus)
            .onKeyEvent { ev ->
                val step = when (ev.key) { Key.DirectionLeft -> -1; Key.DirectionRight -> 1; else -> 0 }
                // Only KeyDown moves, so one press with its KeyUp steps once; with a single item
                // the range 0..0 keeps i at 0.
                if (step != 0 && ev.type == KeyEventType.KeyDown) i = (i + step).coerceIn(0, items.size - 1)
                // Returning true for Left and Right consumes both their down and up events so
                // focus stays in the box; every other key passes on, Back included.
                step != 0
            }
            .focusable(),
    ) {
        // With no item at i the box shows only its black background.
        val item = items.getOrNull(i) ?: return@Box
        // The engine reads the picture itself: SMB files, and home-network servers with the source's login.
        val picture by produceState<Load<ByteArray>>(Load.Loading, item.url) {
            // produceState keeps its value across key changes, so it is reset to Loading first;
            // otherwise the previous picture would stay on screen while the next is read.
            value = Load.Loading
            value = try {
                Load.Ok(withContext(Dispatchers.IO) { LocalFiles.read(item.url) })
            } catch (e: CancellationException) {
                // Rethrowing lets a superseded read end without writing an error into the state.
                throw e
            } catch (e: Exception) {
                Load.Err(e.message ?: "Could not open this picture.")
            }
        }
        when (val p = picture) {
            is Load.Ok -> AsyncImage(p.value, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            is Load.Err -> Text(p.message, color = danger, fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            // Nothing is drawn while loading, leaving the black background.
            Load.Loading -> Unit
        }
        Column(Modifier.align(Alignment.BottomStart).padding(start = 40.dp, bottom = 28.dp)) {
            Text(item.title, color = Color.White, fontSize = 16.sp, maxLines = 1)
            // Shown one-based: i = 0 with 12 items reads 1 / 12.
            Text("${i + 1} / ${items.size}", color = TextDim, fontSize = 13.sp)
        }
    }
}
