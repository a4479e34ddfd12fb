package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.selnovan.engine.WatchProgress
import com.selnovan.engine.rules
import com.selnovan.player.AppController
import com.selnovan.player.CatalogState
import com.selnovan.player.formatTime
import com.selnovan.player.key
import com.selnovan.player.toTarget

/** The Home tab: the titles left part-way and the channels watched lately. */
@Composable
fun HomeScreen(ctrl: AppController) {
    val profile = ctrl.profile ?: return
    val progress = profile.continueWatching()
    val catalog = (ctrl.catalogState as? CatalogState.Ready)?.catalog
    // Recent keys are looked up in the channels the profile may see; one no longer there is skipped.
    val recent = remember(catalog, profile.recentChannels, profile.blocks, profile.kind, profile.kidsPreset) {
        val byKey = catalog?.let { profile.rules().apply(it) }?.channels.orEmpty().associateBy { key(it) }
        profile.recentChannels.mapNotNull { byKey[it] }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (progress.isEmpty() && recent.isEmpty()) Note("What you watch shows up here, so you can go on where you stopped.")
        if (progress.isNotEmpty()) {
            GroupLabel("CONTINUE WATCHING")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list holds only this item's target, so position 0 always starts this item.
                items(progress, key = { it.key }) { ContinueCard(it) { ctrl.watch(listOf(it.toTarget()), 0) } }
            }
        }
        if (recent.isNotEmpty()) {
            GroupLabel("RECENT CHANNELS")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(recent, key = { _, ch -> key(ch) }) { i, ch ->
                    ChannelTile(ch, profile.favorites.contains(key(ch)), Modifier.width(150.dp), {}, {}) { ctrl.play(recent, i) }
                }
            }
        }
    }
}

/** A title left part-way: poster, title, where it stopped and a progress bar. */
@Composable
fun ContinueCard(p: WatchProgress, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Column(Modifier.width(200.dp).dpadClick(onClick = onClick).onFocusChanged { focused = it.isFocused }.focusable()
        .clip(shape).background(if (focused) PanelHi else Panel)
        .border(if (focused) 2.dp else 1.dp, if (focused) SelnovanCyan else Color.White.copy(alpha = 0.08f), shape).padding(6.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(5.dp)).background(SidePanel), contentAlignment = Alignment.Center) {
            p.posterUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Text(p.title.take(2).uppercase(), color = TextDim, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
        Text(p.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        Text(listOfNotNull(p.subtitle.takeIf { it.isNotBlank() }, "stopped at ${formatTime(p.positionMs)}").joinToString("  -  "),
            color = TextDim, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.15f))) {
            Box(Modifier.fillMaxWidth(p.fraction).height(3.dp).background(SelnovanCyan))
        }
    }
}
