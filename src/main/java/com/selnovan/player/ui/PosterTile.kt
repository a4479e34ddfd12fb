/*
 * Draws one movie or series card and tracks whether it holds focus, which drives the thicker cyan
 * border and the brighter title. The poster area is kept at a 2:3 aspect ratio and stacks either
 * the image or a two-letter placeholder, an optional star, and an optional progress strip along
 * its bottom. Clicks and long clicks go through dpadClick, and onFocus fires each time the card
 * gains focus.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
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
import com.selnovan.engine.VodItem

/** One movie or series card: the poster, a favourite star, a progress bar when [fraction] is set, the title and [subtitle]. */
@Composable
fun PosterTile(
    item: VodItem,
    favorite: Boolean,
    fraction: Float?,
    subtitle: String?,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // onFocusChanged comes before focusable in the chain so it observes that node's focus; onFocus
    // runs only on gaining focus, never on losing it.
    Column(modifier.dpadClick(onLongClick, onClick).onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }.focusable()) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(shape).background(Panel)
                .border(if (focused) 2.dp else 1.dp, if (focused) SelnovanCyan else Color.White.copy(alpha = 0.08f), shape),
            contentAlignment = Alignment.Center,
        ) {
            // Asks sizedImage for the w342 size of the poster URL; with no URL the first two
            // characters of the title, upper-cased, stand in, so "matrix" shows "MA".
            if (item.posterUrl != null) RetryImage(sizedImage(item.posterUrl, "w342"), Modifier.fillMaxSize())
            else Text(item.title.take(2).uppercase(), color = TextDim, fontSize = 20.sp, fontWeight = FontWeight.Black)
            if (favorite) Icon(Icons.Filled.Star, "Favorite", tint = SelnovanPink, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(14.dp))
            // A 4 dp dark strip along the bottom; the inner bar fills that share of the width, so
            // a fraction of 0.25 colours a quarter.
            if (fraction != null) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp).background(Color.Black.copy(alpha = 0.5f))) {
                Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(SelnovanCyan))
            }
        }
        Text(
            item.title, color = if (focused) Color.White else Color.White.copy(alpha = 0.8f), fontSize = 11.sp,
            fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp),
        )
        // The subtitle is held to one line, while the title above allows two lines ending in an
        // ellipsis.
        if (subtitle != null) Text(subtitle, color = TextDim, fontSize = 10.sp, maxLines = 1)
    }
}
