package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.LocalEntry

// Focusable poster tile: the thumbnail or the title's initials, an optional
// progress bar, and the title and note below.

@Composable
private fun EntryPoster(entry: LocalEntry, progress: Float?, note: String?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // onFocusChanged sits before focusable so it sees that target's focus, and clip comes before
    // background so the fill follows the rounded shape.
    Column(
        modifier = Modifier
            .dpadClick(onClick = onClick)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clip(shape)
            .background(if (focused) PanelHi else Panel)
            .border(if (focused) 2.dp else 1.dp,
                if (focused) SelnovanCyan else Color.White.copy(0.08f), shape)
            .padding(5.dp),
    ) {
        // A width-to-height ratio of 2:3, e.g. 120dp wide gives 180dp tall.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.6666667f)
                .clip(RoundedCornerShape(5.dp)).background(SidePanel),
            contentAlignment = Alignment.Center,
        ) {
            // take(2) copes with titles shorter than two characters.
            if (entry.thumbUrl != null) RetryImage(entry.thumbUrl, Modifier.fillMaxSize())
            else Text(entry.title.take(2).uppercase(), color = TextDim,
                fontSize = 20.sp, fontWeight = FontWeight.Black)
            // A null progress draws no bar at all.
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp)
                    .background(Color.Black.copy(0.6f))) {
                    // Width is clamped to 0..1, so 1.3 fills the bar and -0.2 leaves it empty, but
                    // the colour test uses the unclamped value, so anything at or above 1 switches
                    // colour.
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight()
                        .background(if (progress >= 1f) Color(0xFF00C853) else SelnovanCyan))
                }
            }
        }
        Text(entry.title, color = Color.White, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        // A single space still lays out one line, so tiles with and without a note keep the same
        // height.
        Text(note ?: " ", color = TextDim, fontSize = 9.sp, maxLines = 1)
    }
}
