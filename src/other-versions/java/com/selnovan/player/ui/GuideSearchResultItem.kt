/*
 * Draws one guide search row in a lazy list: a 36 dp channel icon box and two text lines. The
 * first line shows the programme title, or the channel name for channel-only rows. The second line
 * shows the channel name with the programme's formatted start, or the word "Channel". Clicking
 * calls onClose and then plays the whole channels list from the picked channel. The content lambda
 * receives focused, which switches both text lines to black tones.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnovan.engine.GuideProgram
import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.key
import java.text.SimpleDateFormat
import java.util.Date

/**
 * items are the rows to draw, while channels is the list passed to ctrl.play, which need not
 * contain every searched channel.
 */
class GuideSearchResultItem(
    private val items: List<Pair<SortedChannel, GuideProgram?>>,
    private val onClose: () -> Unit,
    private val ctrl: AppController,
    private val channels: List<SortedChannel>,
    private val dayFmt: SimpleDateFormat,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item pairs a channel with an optional programme, and a null programme marks a row
        // that matched only on channel name.
        val kl = items[index]
        val ch = kl.first
        val epg = kl.second
        // The click handler is remembered with onClose, ctrl, channels and ch as keys, so it is
        // rebuilt only when one of them changes.
        ResultRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            onClick = remember(onClose, ctrl, channels, ch) {
                {
                    onClose()
                    // Play from the picked channel, or from the start if it is not in the list
                    val idx = channels.indexOfFirst { it.key() == ch.key() }
                    // Example: if ch's key equals channels[3].key(), play starts at index 3; with
                    // no match indexOfFirst gives -1, so it starts at 0.
                    ctrl.play(channels, if (idx >= 0) idx else 0)
                }
            },
        ) { focused ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.06f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon fills the box inside a 3 dp inset, and ContentScale.Fit keeps its
                    // aspect ratio.
                    RetryImage(
                        url = ch.iconUrl,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                        ContentScale.Fit,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the 36 dp icon and the
                // 12 dp spacer, so long titles ellipsize instead of widening the row.
                Column(
                    modifier = Modifier.weight(1.0f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = epg?.title ?: ch.name,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        color = if (focused) {
                            Color.Black
                        } else {
                            Color.White
                        },
                    )
                    Text(
                        text = if (epg != null) {
                            // startSec is in seconds but Date takes milliseconds, so startSec 1000
                            // becomes Date(1000000); dayFmt controls how the result reads.
                            ch.name + "  -  " + dayFmt.format(
                                Date(epg.startSec * 1000L),
                            )
                        } else {
                            "Channel"
                        },
                        fontSize = 12.sp,
                        maxLines = 1,
                        color = if (focused) {
                            // At 75% alpha, the subtitle stays dimmer than the solid black title
                            // while the row is focused.
                            Color.Black.copy(alpha = 0.75f)
                        } else {
                            textDim
                        },
                    )
                }
            }
        }
    }
}
