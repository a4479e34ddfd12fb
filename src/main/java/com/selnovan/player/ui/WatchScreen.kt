/*
 * Plays a list of titles full screen through the shared playback object, with an information bar,
 * a row of buttons opened by Down, and dialogs for tracks, subtitle style, episodes and timers.
 * WatchScreen holds the screen state. One effect starts the stream for the current title. A 500 ms
 * clock loop copies the player's position, duration and tracks into that state, saves progress,
 * and starts the up-next countdown; a countdown effect then moves to the next title. Progress
 * lives in the two-slot array `last`, which the clock and seeks write and save() reads on stop,
 * Back, dispose and title change. TrackDialog and trackSummary read the player's current track
 * groups.
 */
package com.selnovan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import com.selnovan.engine.StreamFacts
import com.selnovan.player.AppController
import com.selnovan.player.PlayStatus
import com.selnovan.player.WatchTarget
import com.selnovan.player.formatTime
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * The player screen: plays [targets] starting at [startIndex] from [startMs], with a bar
 * that shows the title, the position and the state, and a row of buttons on Down.
 */
@Composable
fun WatchScreen(
    ctrl: AppController,
    targets: List<WatchTarget>,
    startIndex: Int,
    startMs: Long,
) {
    // The shared holder whose status, vod, player and facts every effect and key handler below
    // reads.
    val playback = ctrl.playback

    // ---- which title we are on ----
    var index by remember { mutableIntStateOf(startIndex.coerceIn(0, targets.lastIndex)) }
    // Derived from index on every composition, so changing index changes target.key, and every
    // effect keyed on it restarts.
    val target = targets[index]

    // Where the next start of the current title begins. moveTo, the ON_START resume and the retry
    // after a failure set it before the start effect reads it.
    val startAt = remember { mutableLongStateOf(startMs) }
    // Bumped to start the current title again from startAt.
    val restart = remember { mutableIntStateOf(0) }

    // The bar and the title appear when something happens, then get out of the way.
    val hudUp = remember { mutableStateOf(true) }
    // A counter that is a key of the hide timer effect, so each bump cancels the running 4-second
    // wait and starts a fresh one.
    val hudTrigger = remember { mutableIntStateOf(0) }

    // ---- what is on screen ----
    var positionMs by remember { mutableLongStateOf(0L) }
    // Stays 0 until the player reports a known positive duration; 0 means unknown to seek and to
    // the bar.
    var durationMs by remember { mutableLongStateOf(0L) }
    // Mirrors !playWhenReady; the clock refreshes it every tick, and the key handlers set it at
    // once so the bar does not lag.
    var paused by remember { mutableStateOf(false) }
    // Seconds left before the next title starts, or null.
    val upNext = remember { mutableStateOf<Int?>(null) }
    // Set once the player reaches STATE_ENDED and cleared when the start effect runs again; while
    // set it blocks the lead countdown and the hide timer.
    var finished by remember { mutableStateOf(false) }
    // Down opens a row of buttons: audio, subtitles, the timers. While it is
    // open the bar does not hide.
    var barOpen by remember { mutableStateOf(false) }

    // The dialogs.
    var audioTracksOpen by remember { mutableStateOf(false) }
    var subtitlesOpen by remember { mutableStateOf(false) }
    var subtitleStyleOpen by remember { mutableStateOf(false) }
    var sleepTimerOpen by remember { mutableStateOf(false) }
    var skipTimerOpen by remember { mutableStateOf(false) }
    var episodesOpen by remember { mutableStateOf(false) }

    // Any menu open at all: the player must listen to nothing while it is.
    val menuOpen = audioTracksOpen || subtitlesOpen || subtitleStyleOpen || sleepTimerOpen || skipTimerOpen || episodesOpen

    // The first button of the row, focused when the row opens.
    val barFocus = remember { FocusRequester() }

    // Set when the viewer chooses to stay on this title instead of the next one.
    var stayPut by remember(index) { mutableStateOf(false) }
    // Filled from trackSummary by the clock while Playing; an empty string hides the line in the
    // bar.
    var tracksLine by remember { mutableStateOf("") }
    var canPick by remember { mutableStateOf(false) }

    // The player surface, which takes the keys while no button has focus.
    val surfaceFocus = remember { FocusRequester() }

    // The last position and duration seen, for saving progress.
    val last = remember { longArrayOf(0L, 0L) }

    // Returns without saving while both slots are 0, so a title that never produced a position or
    // duration writes no progress. For example, [120000, 0] is still saved, with duration 0.
    fun save() {
        if (last[0] <= 0L && last[1] <= 0L) return
        ctrl.saveProgress(target, last[0], last[1])
    }

    /** Saves this title and moves to title [i]. */
    fun moveTo(i: Int) {
        // Must run before index changes, because save() writes under the target that is still
        // current at this point.
        save()
        // The new title resumes from its stored progress only when a profile exists and the entry
        // is resumable; otherwise it starts at 0.
        startAt.longValue = ctrl.profile?.progressFor(targets[i].key)
            ?.takeIf { it.resumable }?.positionMs ?: 0L
        // Clears the old title's numbers, so nothing is saved for the new title until the clock or
        // a seek records a position for it.
        last[0] = 0L
        last[1] = 0L
        // The new index changes target.key, which restarts the start effect and the clock. stayPut
        // is remembered per index, so it resets too.
        index = i
    }

    /** Relative seek, clamped. */
    fun seek(deltaMs: Long) {
        // Seeking during the countdown means staying on this title.
        if (upNext.value != null && !finished) {
            // Clearing upNext cancels the countdown effect; stayPut stops the clock's lead check
            // from starting it again on this title.
            upNext.value = null
            stayPut = true
        }
        // Outside Playing the key is still consumed, but the position does not move; only the
        // countdown cancel above applies.
        if (playback.status !is PlayStatus.Playing) return
        val player = playback.player
        // With an unknown duration, the upper bound is effectively unlimited.
        val dur = if (durationMs > 0L) durationMs else Long.MAX_VALUE
        // Clamps to [0, dur - 1 s] so a forward skip stops short of the end. Example: dur 600000,
        // position 595000, +10000 gives 599000. A duration under 1 s gives a bound of 0.
        val to = (player.currentPosition + deltaMs).coerceIn(0L, dur - minOf(1000L, dur))
        player.seekTo(to)
        // Updated here so the bar moves before the next clock tick.
        positionMs = to
        last[0] = to
        hudUp.value = true
        // Shows the bar and restarts its 4-second hide timer.
        hudTrigger.intValue++
    }

    // ---- start (and on Next) ----
    LaunchedEffect(target.key, restart.intValue) {
        // Runs on a new title or when restart is bumped (resume after time away, retry after
        // failure), and clears the end and countdown state left by the previous run.
        finished = false
        upNext.value = null
        // Seeds last[0] with the start point, so a save before the first clock tick keeps the
        // resume position instead of 0.
        last[0] = startAt.longValue
        positionMs = startAt.longValue
        // A null url closes the screen with a notice instead of starting anything.
        val url = ctrl.watchUrl(target)
        if (url == null) {
            ctrl.toast("This title is not available any more.")
            ctrl.closeWatch()
            return@LaunchedEffect
        }
        // Do not cut a stream of this title that is already on.
        if (playback.vod?.key == target.key &&
            (playback.status is PlayStatus.Connecting ||
                playback.status is PlayStatus.Playing)
        ) return@LaunchedEffect
        // Reached only when playback is not already connecting to or playing this title's key; in
        // that case the effect returns early and the running stream keeps its position.
        playback.startWatch(target, url, startAt.longValue)
        hudUp.value = true
        hudTrigger.intValue++
    }

    // ---- stop, and come back to exactly where it was ----
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { save() }
    // Restarts only when the stream was dropped (vod is null) and a position was recorded; with
    // last[0] at 0 the screen stays as it is.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // The stream is gone after the time away: start it again where it was.
        if (playback.vod == null) {
            val at = last[0]
            if (at > 0L) {
                startAt.longValue = at
                // Bumping restart reruns the start effect from the recorded position.
                restart.intValue++
            }
        }
    }

    // ---- the clock: progress, end of title, autoplay and saving ----
    LaunchedEffect(target.key) {
        // Keyed on target.key alone, so a title change cancels this loop and starts a new one with
        // sinceSave back at 0.
        var sinceSave = 0
        while (true) {
            // One tick every 500 ms; the 30-tick save interval below is therefore about 15 s of
            // playback.
            delay(500)
            val p = playback.player
            val stillThis = playback.vod?.key == target.key
            // Skips ticks while playback holds another title or none, leaving the shown values and
            // `last` as they were.
            if (!stillThis) continue
            // C.TIME_UNSET or a non-positive value becomes 0, meaning unknown.
            val d = p.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
            // Copies the position only while Playing or ended, so a connecting or failed player
            // cannot overwrite the resume point in last[0].
            if (playback.status is PlayStatus.Playing || p.playbackState == Player.STATE_ENDED) {
                positionMs = p.currentPosition
                durationMs = d
                last[0] = positionMs
                last[1] = d
            }
            paused = !p.playWhenReady

            if (playback.status is PlayStatus.Playing) {
                // The track summary is refreshed on every Playing tick, so tracks that appear
                // after the start still show.
                val t = trackSummary(p)
                tracksLine = t.first
                canPick = t.second
            }

            // The finished flag makes this block run once per start of the title.
            if (p.playbackState == Player.STATE_ENDED && !finished) {
                finished = true
                // Save the end as the position, so the title counts as finished.
                if (d > 0) last[0] = d
                // Example: d = 2700000 sets last[0] to 2700000, so the saved position equals the
                // duration.
                save()
                playback.player.pause()
                // A movie lands on its end screen and waits.
                if (index < targets.lastIndex && target.kind != "movie") {
                    // The countdown starts only when a next title exists and this one is not a
                    // "movie"; the countdown effect steps it down each second.
                    upNext.value = 5
                } else {
                    // No countdown: the bar comes up, and finished keeps it up.
                    hudUp.value = true
                }
            }

            // Start the countdown to the next episode this many seconds before
            // the end, so the credits are skipped.
            val lead = ctrl.config.nextEpisodeLeadSec
            // Example: lead 30, d 2700000, positionMs 2671000 gives 29000 <= 30000, which starts
            // the countdown. This applies only to episodes with a next title, while playing
            // unpaused, with no countdown running and stayPut unset. A lead of 0 leaves only the
            // end-of-title countdown.
            if (lead > 0 && !finished && !stayPut &&
                upNext.value == null && index < targets.lastIndex &&
                target.kind == "episode" &&
                playback.status is PlayStatus.Playing && !paused && d > 0 &&
                d - positionMs <= lead * 1000L
            ) {
                // The countdown then moves on about 5 s later, before this title ends.
                upNext.value = 5
                hudUp.value = true
            }

            // Save every 30 ticks of playback.
            if (playback.status is PlayStatus.Playing && !paused) {
                // Counts only unpaused Playing ticks, so time spent paused or connecting does not
                // advance the save interval.
                sinceSave++
                if (sinceSave >= 30) {
                    save()
                    sinceSave = 0
                }
            }
        }
    }

    // ---- up next: one step of the countdown per second ----
    LaunchedEffect(upNext.value) {
        // Keyed on the value, so each decrement relaunches this effect: 5, 4, 3, 2, 1, 0, then
        // moveTo. Null stops it, and setting 0 (the OK key) moves on at once.
        val n = upNext.value ?: return@LaunchedEffect
        if (n <= 0) {
            // index + 1 exists here, because the countdown is started only while index <
            // targets.lastIndex.
            moveTo(index + 1)
            return@LaunchedEffect
        }
        // If upNext changes during this wait (for example, a seek sets it to null), this run is
        // cancelled before its decrement.
        delay(1000)
        upNext.value = n - 1
    }

    // ---- the bar shows for a few seconds when something happens, then hides ----
    LaunchedEffect(hudTrigger.intValue, playback.status, paused, barOpen) {
        // Hides the bar after 4 s only while playing unpaused, with no countdown, not finished and
        // the row closed. A change to any key cancels and restarts the wait.
        if (playback.status is PlayStatus.Playing && !paused && upNext.value == null && !finished && !barOpen) {
            delay(4000)
            hudUp.value = false
        }
    }

    // Saves when the title changes or the screen leaves composition.
    DisposableEffect(target.key) {
        onDispose { save() }
    }

    // Disabled while any dialog is open, so the dialog takes Back. Back first closes the button
    // row; a second Back saves and leaves.
    BackHandler(enabled = !menuOpen) {
        if (barOpen) barOpen = false
        else {
            save()
            ctrl.closeWatch()
        }
    }

    // ---- focus follows the bar, and comes back when a menu closes ----
    LaunchedEffect(barOpen, menuOpen) {
        // Runs when the row opens or closes, or a dialog closes. A requester not yet attached to a
        // composed node throws on requestFocus, and runCatching absorbs that.
        delay(80)
        // While a dialog is open, focus is left to it.
        if (menuOpen) return@LaunchedEffect
        runCatching { if (barOpen) barFocus.requestFocus() else surfaceFocus.requestFocus() }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The surface takes focus only while the row and all dialogs are closed. onPreviewKeyEvent
        // sees the keys before the focused child does.
        Box(
            Modifier
                .fillMaxSize()
                .focusRequester(surfaceFocus)
                .focusProperties { canFocus = !barOpen && !menuOpen }
                .onPreviewKeyEvent { event ->
                    // While the button row is open, its buttons take the keys.
                    if (event.type != KeyEventType.KeyDown || barOpen) return@onPreviewKeyEvent false
                    // Only KeyDown is handled; key-up events and unlisted keys return false and
                    // pass on.
                    when (event.key) {
                        // Both skips go through seek, so during a countdown they also mean "stay
                        // on this title".
                        Key.DirectionLeft, Key.MediaRewind -> {
                            seek(-10_000L)
                            true
                        }
                        Key.DirectionRight, Key.MediaFastForward -> {
                            seek(10_000L)
                            true
                        }
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // OK has three meanings: during a countdown it jumps to the next title
                            // now; after a failure it retries from the last known position;
                            // otherwise it toggles pause.
                            when {
                                upNext.value != null -> upNext.value = 0
                                playback.status is PlayStatus.Failed -> {
                                    // Retry from last[0], with the restart bump rerunning the
                                    // start effect.
                                    startAt.longValue = last[0]
                                    restart.intValue++
                                }
                                else -> togglePause(ctrl, upNext.value) { paused = it }
                            }
                            hudUp.value = true
                            hudTrigger.intValue++
                            true
                        }
                        // Play/Pause toggles, while the dedicated Play and Pause keys set
                        // playWhenReady directly, so pressing Play twice stays playing.
                        Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                            if (event.key == Key.MediaPlayPause) togglePause(ctrl, upNext.value) { paused = it }
                            else {
                                playback.player.playWhenReady = event.key == Key.MediaPlay
                                paused = !playback.player.playWhenReady
                            }
                            hudUp.value = true
                            hudTrigger.intValue++
                            true
                        }
                        // Opening the row makes the surface unfocusable, and the focus effect then
                        // moves focus to the Audio button.
                        Key.DirectionDown -> {
                            barOpen = true
                            hudUp.value = true
                            true
                        }
                        else -> false
                    }
                }
                .focusable(),
        ) {
            // For the listed audio-only kinds, the poster is drawn centred over the video surface
            // when posterUrl is present.
            VideoSurface(ctrl, Modifier.fillMaxSize())
            if (target.kind == "podcast" || target.kind == "audiobook" || target.kind == "archiveaudio") {
                target.posterUrl?.let { art ->
                    Box(Modifier.fillMaxSize(), Alignment.Center) {
                        RetryImage(art, Modifier.size(360.dp).clip(RoundedCornerShape(16.dp)), ContentScale.Fit)
                    }
                }
            }
            // The bar stays while anything needs attention, and hides under a dialog.
            val status = playback.status
            // Shown unless a dialog is open. Besides hudUp, being paused, finished, not Playing,
            // or having the row open keeps it up.
            if (!menuOpen && (hudUp.value || paused || status !is PlayStatus.Playing || finished || barOpen)) {
                WatchBar(
                    target = target,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    paused = paused,
                    status = status,
                    finished = finished,
                    upNext = upNext.value,
                    nextTarget = targets.getOrNull(index + 1),
                    facts = playback.facts,
                    tracksLine = tracksLine,
                    canPick = canPick,
                    expanded = barOpen,
                    audioFocus = barFocus,
                    onPickTracks = { audioTracksOpen = true },
                    onCaptions = { subtitlesOpen = true },
                    onLook = { subtitleStyleOpen = true },
                    onSleepTimer = { sleepTimerOpen = true },
                    onEpisodes = if (target.kind == "episode" && targets.size > 1) { { episodesOpen = true } } else null,
                    onAutoplayChain = if (target.kind == "episode" && index < targets.lastIndex) {
                        { skipTimerOpen = true }
                    } else {
                        // A null callback leaves the matching button out of the row.
                        null
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }

        // The Boolean picks audio (true) or subtitles (false).
        if (audioTracksOpen) TrackDialog(ctrl, true, { audioTracksOpen = false })
        if (subtitlesOpen) TrackDialog(ctrl, false, { subtitlesOpen = false })
        if (subtitleStyleOpen) SubtitleStyleDialog(ctrl, { subtitleStyleOpen = false })
        if (sleepTimerOpen) SleepTimerDialog(ctrl, { sleepTimerOpen = false })
        if (episodesOpen) EpisodesDialog(ctrl, targets, index, { i ->
            episodesOpen = false
            // Picking the current title only closes the dialog; any other title saves this one and
            // switches.
            if (i != index) moveTo(i)
        }, { episodesOpen = false })
        if (skipTimerOpen) {
            ChoiceDialog(
                title = "Skip timer",
                choices = listOf(0, 15, 30, 45, 60).map {
                    // A choice id is the lead in seconds as text, parsed back with toInt on pick.
                    Choice(it.toString(), if (it == 0) "Off: only at the very end" else "$it seconds before the end")
                },
                selectedId = ctrl.config.nextEpisodeLeadSec.toString(),
                onPick = { id ->
                    ctrl.updateConfig { it.copy(nextEpisodeLeadSec = id.toInt()) }
                    stayPut = false
                },
                onDismiss = { skipTimerOpen = false },
                subtitle = "Start the next episode this long before this one ends (skips the credits)",
            )
        }
    }
}

/**
 * Toggles from the player's current playWhenReady, then reports the new paused state to the
 * caller.
 */
private fun togglePause(controller: AppController, upNext: Int?, setPaused: (Boolean) -> Unit) {
    val player = controller.playback.player
    if (player.playWhenReady) player.pause() else player.play()
    setPaused(!player.playWhenReady)
}

/**
 * Draws the bottom panel over a gradient: title, stream facts, progress, the state line, and the
 * button row when expanded.
 */
@Composable
private fun WatchBar(
    target: WatchTarget,
    positionMs: Long,
    durationMs: Long,
    paused: Boolean,
    status: PlayStatus,
    finished: Boolean,
    upNext: Int?,
    nextTarget: WatchTarget?,
    facts: StreamFacts?,
    tracksLine: String,
    canPick: Boolean,
    expanded: Boolean,
    audioFocus: FocusRequester,
    onPickTracks: () -> Unit,
    onCaptions: () -> Unit,
    onLook: () -> Unit,
    onSleepTimer: () -> Unit,
    onEpisodes: (() -> Unit)?,
    onAutoplayChain: (() -> Unit)?,
    modifier: Modifier,
) {
    // 50 dp taller when expanded, to make room for the button row.
    Box(
        modifier
            .fillMaxWidth()
            .height(if (expanded) 300.dp else 250.dp)
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0xF2000000)),
                ),
            )
    ) {
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 40.dp, end = 40.dp, bottom = 22.dp),
        ) {
            // Title on the left; what the stream actually is on the right.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(target.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    if (target.subtitle.isNotBlank()) {
                        Text(target.subtitle, color = TextDim, fontSize = 13.sp, maxLines = 1)
                    }
                    if (tracksLine.isNotEmpty()) {
                        Text(tracksLine, modifier = Modifier.padding(top = 4.dp), color = TextDim, fontSize = 12.sp, maxLines = 1)
                    }
                }
                // Stream facts appear only while Playing and when facts exist.
                if (facts != null && status is PlayStatus.Playing) {
                    Column(
                        modifier = Modifier.padding(start = 24.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            facts.actualClass?.let { cls ->
                                Text(cls.label, color = SelnovanCyan, fontSize = 16.sp, fontWeight = FontWeight.Black)
                                Spacer(Modifier.width(10.dp))
                            }
                            // Missing parts are dropped before joining, so one known value shows
                            // with no separator.
                            Text(
                                listOfNotNull(facts.resolutionText, facts.frameRateText).joinToString("  -  "),
                                color = Color.White, fontSize = 12.sp,
                            )
                        }
                        // Empty when both texts are null, and then the line is left out.
                        val codecs = listOfNotNull(facts.videoText, facts.audioText).joinToString("   |   ")
                        if (codecs.isNotEmpty()) {
                            Text(codecs, color = TextDim, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            }

            // Progress bar.
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().height(5.dp).background(Color.White.copy(alpha = 0.22f)),
            ) {
                // Example: 600000 / 2400000 gives 0.25. It is clamped to [0, 1] in case the
                // position exceeds the reported duration, and is 0 while the duration is unknown.
                val fraction = if (durationMs > 0) (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(SelnovanCyan))
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatTime(positionMs), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Precedence: countdown (only if a next title exists), end, connecting, failure
                // text, paused; otherwise the line is empty.
                val stateLine = when {
                    upNext != null && nextTarget != null ->
                        "Next: ${nextTarget.subtitle.ifBlank { nextTarget.title }} in $upNext s   (OK = now, Left / Right = stay, Back = stop)"
                    finished -> "The end   (Back = close)"
                    status is PlayStatus.Connecting -> "Connecting..."
                    status is PlayStatus.Failed -> status.text
                    paused -> "Paused"
                    else -> ""
                }
                Text(
                    stateLine,
                    color = if (status is PlayStatus.Failed) Danger else SelnovanCyan,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Left blank while the duration is unknown.
                Text(if (durationMs > 0) formatTime(durationMs) else "", color = TextDim, fontSize = 13.sp)
            }

            // The button row only exists while the controls are open.
            if (expanded) {
                Row(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The Audio button carries barFocus, so it is the one focused when the row
                    // opens.
                    FocusButton("Audio", Modifier.focusRequester(audioFocus), compact = true, onClick = onPickTracks)
                    FocusButton("Subtitles", compact = true, onClick = onCaptions)
                    FocusButton("Subtitle style", compact = true, onClick = onLook)
                    // Episodes and Skip timer appear only when WatchScreen passed a callback.
                    onEpisodes?.let { FocusButton("Episodes", compact = true, onClick = it) }
                    onAutoplayChain?.let { FocusButton("Skip timer", compact = true, onClick = it) }
                    FocusButton("Sleep timer", compact = true, onClick = onSleepTimer)
                }
                Text(
                    "Left / Right = choose   -   OK = open   -   Back = hide the buttons",
                    modifier = Modifier.padding(top = 4.dp), color = TextDim, fontSize = 11.sp,
                )
            } else {
                // The hint switches between play and pause with the paused state.
                Text(
                    "Left / Right = skip 10 s   -   OK = ${if (paused) "play" else "pause"}   -   Down = audio, subtitles, timers   -   Back = stop",
                    modifier = Modifier.padding(top = 4.dp), color = TextDim, fontSize = 11.sp,
                )
            }
        }
    }
}

/** Pick an audio or subtitle track, or turn the subtitles off. */
@Composable
private fun TrackDialog(controller: AppController, audio: Boolean, onDismiss: () -> Unit) {
    // Builds the choices from the player's current track groups of one type, and gives each an id
    // of the form "groupIndex:trackIndex".
    val player = controller.playback.player
    val tracks = player.currentTracks
    val choices = mutableListOf<Choice>()
    var current: String? = null

    val type = if (audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    // gi counts every group, not just those of this type, so onPick can index tracks.groups with
    // it directly.
    tracks.groups.forEachIndexed { gi, group ->
        if (group.type != type) return@forEachIndexed
        for (ti in 0 until group.length) {
            val f = group.getTrackFormat(ti)
            // "und" counts as no language; a code shows its display name, or the code itself when
            // that name is blank.
            val lang = f.language?.takeIf { it != "und" }
                ?.let { Locale(it).displayLanguage?.takeIf(String::isNotBlank) ?: it }
            // A channel suffix is added only for audio with 2, 6 or 8 channels.
            val channels = if (audio) when (f.channelCount) {
                2 -> " stereo"; 6 -> " 5.1"; 8 -> " 7.1"; else -> ""
            } else ""
            // Label and language are deduplicated, so a label equal to the language name shows
            // once; with neither, the name is "Track n", counting from 1.
            val name = listOfNotNull(f.label, lang).distinct().joinToString(" - ").ifBlank { "Track ${ti + 1}" }
            val id = "$gi:$ti"
            choices.add(Choice(id, name + channels))
            // If several tracks report selected, the last one found wins.
            if (group.isTrackSelected(ti)) current = id
        }
    }
    if (!audio) {
        choices.add(Choice("off", "Subtitles off"))
        // "off" is selected when no text track is selected or when the text type is disabled.
        if (current == null || player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) current = "off"
    }

    // Zero or one choice (for subtitles, off alone) leaves nothing to pick, so a notice is shown instead.
    if (choices.size <= 1) {
        ChoiceDialog(
            title = if (audio) "Audio" else "Subtitles",
            choices = listOf(Choice("none", if (audio) "This file has only one audio track" else "This file has no subtitles")),
            selectedId = "none", onPick = {}, onDismiss = onDismiss,
        )
        return
    }

    // Falls back to the first choice when no track reports selected.
    ChoiceDialog(
        title = if (audio) "Audio" else "Subtitles",
        choices = choices,
        selectedId = current ?: choices.first().id,
        onPick = { id ->
            val params = player.trackSelectionParameters.buildUpon()
            if (id == "off") {
                // Only disables the text type; any track override is kept.
                params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            } else {
                // Splits the "gi:ti" id back into the group index and the track index.
                val parts = id.split(':')
                // Looks the group up in the tracks captured when this dialog composed; getOrNull
                // skips an index not in that list.
                tracks.groups.getOrNull(parts[0].toInt())?.let { group ->
                    if (!audio) params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    // A subtitle pick also re-enables the text type, so the override takes effect
                    // after "Subtitles off".
                    params.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, parts[1].toInt()))
                }
            }
            player.trackSelectionParameters = params.build()
        },
        onDismiss = onDismiss,
    )
}

/** "Audio: ...   Subtitles: ..." plus whether the picker has anything to offer. */
private fun trackSummary(p: Player): Pair<String, Boolean> {
    // Collects a name for each audio track and a count of text tracks, across all groups.
    val audios = mutableListOf<String>()
    var subs = 0
    for (group in p.currentTracks.groups) {
        for (i in 0 until group.length) {
            val f = group.getTrackFormat(i)
            when (group.type) {
                // The name is the language's display name if known, otherwise the label, otherwise
                // "unknown language".
                C.TRACK_TYPE_AUDIO -> f.language?.takeIf { it != "und" }?.let {
                    Locale(it).displayLanguage?.takeIf(String::isNotBlank)
                }?.let(audios::add) ?: audios.add(f.label ?: "unknown language")
                C.TRACK_TYPE_TEXT -> subs++
            }
        }
    }
    val audioPart = when {
        audios.isEmpty() -> "none"
        // A single track is marked "(only one)".
        audios.size == 1 -> "${audios[0]} (only one)"
        else -> audios.joinToString(", ")
    }
    val subPart = if (subs != 0) "$subs available" else "none"
    // Example: audios ["English", "French"] and no subtitles give "Audio: English, French
    // Subtitles: none" and true. The flag is true with more than one audio track or any subtitle.
    return "Audio: $audioPart      Subtitles: $subPart" to (audios.size > 1 || subs > 0)
}
