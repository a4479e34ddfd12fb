package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.selnovan.engine.SortedChannel
import com.selnovan.engine.getFlagEmoji
import com.selnovan.player.AppController
import com.selnovan.player.PlayStatus
import com.selnovan.player.key

import kotlinx.coroutines.delay

/** The player: full-screen video with an auto-hiding info HUD. Up/Down zaps
 *  through the list, Left opens the channel panel, OK toggles the HUD (or
 *  retries a failed stream) and a held OK toggles the favorite. */
@Composable
fun PlayerScreen(ctrl: AppController, channels: List<SortedChannel>, startIndex: Int) {
    val playback = ctrl.playback

    // Remembered without keys, so a later channels argument is ignored; only a panel pick replaces
    // the list.
    var list by remember { mutableStateOf(channels) }
    // channels must not be empty: with none, lastIndex is -1 and coerceIn(0, -1) throws; an
    // out-of-range startIndex is clamped, e.g. 7 on a list of 5 becomes 4.
    var index by remember { mutableIntStateOf(startIndex.coerceIn(0, channels.lastIndex)) }
    var hudVisible by remember { mutableStateOf(true) }
    // Bumped when the screen re-enters the foreground, so the zap effect
    // below runs again for the current channel.
    var resumeTick by remember { mutableIntStateOf(0) }
    // Bumped to retry the same channel after a failure.
    var retryTick by remember { mutableIntStateOf(0) }
    // The retryTick value the zap last ran for, so only a new bump counts as a retry.
    var handledRetry by remember { mutableIntStateOf(0) }
    // Whether the channel panel is open.
    var panelOpen by remember { mutableStateOf(false) }
    // Set when the user picks another channel from the panel, so the zap
    // below starts it after a short delay.
    var explicitPick by remember { mutableStateOf(false) }
    // Holds focus on the video surface so the zap keys arrive while the
    // panel is closed.
    val requester = remember { FocusRequester() }
    // The slot the screen opened on.
    val start = remember { startIndex.coerceIn(0, channels.lastIndex) }

    val channel = list[index]
    val channelKey = key(channel)

    // The zap: runs again whenever the channel, resumeTick or retryTick
    // changes, which cancels a start still waiting in its delay. The delay is
    // shortest on the opening slot, short for an explicit panel pick and
    // longest for ordinary Up/Down zapping.
    LaunchedEffect(channelKey, resumeTick, retryTick) {
        ctrl.noteWatching(channel)
        playback.setMuted(false)
        hudVisible = true   // show the info again
        // Unless retrying, nothing to do when this channel is already active.
        val retrying = retryTick != handledRetry
        handledRetry = retryTick
        if (!retrying && playback.isActiveFor(channel)) return@LaunchedEffect
        // Stop the previous stream before waiting.
        playback.stop()
        // Explicit pick: 200ms; opening slot without a retry: 150ms; else 800ms.
        val samePick = !explicitPick && index == start && !retrying
        // explicitPick is not an effect key, so it is read when the effect runs; it is cleared
        // only after the delay, so a pick cancelled mid-wait keeps the 200ms for the next run.
        delay(if (explicitPick) 200L else if (samePick) 150L else 800L)
        explicitPick = false
        playback.start(channel)
    }
    // After ten seconds of playback on this channel, remember it. Keyed on
    // the channel only, so repeated Playing updates do not restart the timer.
    LaunchedEffect(channelKey) {
        delay(10_000L)
        // Compare keys so a stream that has since moved to another channel is not remembered under
        // this one.
        if (playback.status is PlayStatus.Playing && playback.current?.let { key(it) } == key(channel)) {
            ctrl.rememberChannel(channel)
        }
    }
    // The info auto-hides shortly after a channel is up -- but only while
    // it is actually playing: a failed stream must keep showing its reason.
    LaunchedEffect(playback.status, channelKey) {
        // Keyed on status too, so leaving Playing cancels a pending hide and a failure reason
        // stays on screen.
        if (playback.status is PlayStatus.Playing) {
            delay(3_500L)
            hudVisible = false
        }
    }
    // Returning to the foreground re-runs the zap effect above.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        resumeTick++
    }
    // Back closes the player through AppController.
    BackHandler { ctrl.closePlayer() }

    // Take focus on first composition, and again whenever the panel closes.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    LaunchedEffect(panelOpen) {
        if (panelOpen) return@LaunchedEffect
        // Give the closing panel a moment before taking focus back.
        delay(50)
        // runCatching absorbs the exception requestFocus throws when the requester is not attached
        // to a focusable node.
        runCatching { requester.requestFocus() }
    }

    // A missing profile or favorites set counts as not a favorite.
    val isFav = ctrl.profile?.favorites?.contains(channelKey) == true

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            Modifier.fillMaxSize()
                .focusRequester(requester)
                // Preview, so the zap keys are seen before anything else
                // handles them.
                .onPreviewKeyEvent { k ->
                    if (k.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (k.key) {
                        Key.DirectionUp, Key.ChannelUp -> {
                            // Wraps around: with 5 channels, Up on the first goes to the last.
                            // Returning true consumes the key so nothing else sees it.
                            index = if (index <= 0) list.lastIndex else index - 1; true
                        }
                        Key.DirectionDown, Key.ChannelDown -> {
                            // Wraps the other way: Down on the last slot (index 4 of 5) goes back
                            // to 0.
                            index = if (index >= list.lastIndex) 0 else index + 1; true
                        }
                        // Opening the panel also makes this surface unfocusable through
                        // focusProperties below.
                        Key.DirectionLeft -> { panelOpen = true; true }
                        else -> false
                    }
                }
                // Long press: toggle the favorite.
                // Short press: retry a failed stream, otherwise show/hide the HUD.
                .dpadClick(
                    { ctrl.toggleFavorite(channel) },
                    {
                        // A new retryTick value is a new zap key, so the zap runs again even for
                        // the same channel.
                        if (playback.status is PlayStatus.Failed) retryTick++ else hudVisible = !hudVisible
                    },
                )
                // While the channel panel is open the video surface must not
                // take focus, or its key handler would zap channels underneath.
                .focusProperties { canFocus = !panelOpen }
                .focusable(),
        ) {
            VideoSurface(ctrl, Modifier.fillMaxSize())

            // Channel info: shown on tune, while not playing, or when
            // toggled with OK.
            if (!panelOpen && (hudVisible || playback.status !is PlayStatus.Playing)) {
                ZapHud(
                    controller = ctrl,
                    channel = channel,
                    index = index,
                    total = list.size,
                    isFav = isFav,
                    status = playback.status,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
        if (panelOpen) {
            ChannelPanel(
                ctrl = ctrl,
                currentList = list,
                current = channel,
                onPick = { newList, i ->
                    // Only a pick that actually changes the channel counts
                    // as an explicit pick.
                    if (key(newList[i]) != key(channel)) explicitPick = true
                    list = newList
                    index = i
                    panelOpen = false
                },
                onClose = { panelOpen = false },
            )
        }
    }
}

@Composable
private fun ZapHud(
    controller: AppController,
    channel: SortedChannel,
    index: Int,
    total: Int,
    isFav: Boolean,
    status: PlayStatus,
    modifier: Modifier,
) {
    val epg by rememberEpg(controller, channel, dwellMs = 400)
    val facts = controller.playback.facts
    Box(
        modifier.fillMaxWidth().height(190.dp).background(
            Brush.verticalGradient(listOf(Color.Transparent, Color(0xF2000000))),
        ),
    ) {
        // Stream facts only appear while playing and once facts exist.
        if (status is PlayStatus.Playing && facts != null) {
            Column(
                Modifier.align(Alignment.BottomEnd)
                    .padding(end = 40.dp, bottom = 62.dp)
                    .fillMaxWidth(0.34f),
                Arrangement.Top,
                Alignment.End,
            ) { FactsLines(facts, channel, compact = true) }
        }
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 40.dp, end = 40.dp, bottom = 20.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // Number, name, favorite star.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shown 1-based: index 0 reads as "1".
                Text("${index + 1}", color = selnovanCyan, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(channel.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
                if (isFav) Text("*", color = selnovanPink, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
            // Context: country, category, position in the list and the
            // provider's connections in use.
            val meta = buildList {
                // Without a flag for the country only its name is shown.
                channel.country?.let { add((it.getFlagEmoji()?.let { flag -> "$flag " } ?: "") + it.name) }
                if (channel.categoryName.isNotBlank()) add(channel.categoryName)
                add("${index + 1} of $total")
                add("connections ${controller.guard.inUse(channel.providerId)}/${controller.guard.limit(channel.providerId)}")
            }.joinToString("  -  ")
            Text(meta, color = textDim, fontSize = 13.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            // The second argument is true only when the channel has a non-blank epgId.
            EpgBlock(epg, channel.epgId.isNullOrBlank().not(), Modifier.fillMaxWidth(0.6f))
            // Status line.
            when (status) {
                PlayStatus.Playing -> Text(
                    "Up/Down = other channel   -   Left = channel list   -   Hold OK = favorite   -   Back = list",
                    color = textDim, fontSize = 11.sp,
                )
                is PlayStatus.Failed -> Text(status.text, color = danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                PlayStatus.Connecting -> Text("Connecting...", color = selnovanCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                PlayStatus.Idle -> Text("Waiting...", color = selnovanCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
