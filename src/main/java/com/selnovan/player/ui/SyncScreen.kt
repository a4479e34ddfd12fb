/*
 * Renders the first-sync screen from a SyncUi snapshot plus the AppController's per-kind library
 * index state. SyncScreen stacks a header, one live-channel row and two library rows, then shows
 * either the step strip with a hint or Try again / Close buttons, depending on whether s.error is
 * set. Every row goes through SyncRow, which draws a ProgressTrack: an animated determinate bar,
 * or a sweeping segment placed by BoxWithFraction when the fraction is null. Step draws the strip
 * markers from integer codes, and the buttons call back into the controller through retrySync and
 * dismissSync.
 */
package com.selnovan.player.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnovan.engine.VodKind
import com.selnovan.player.AppController
import com.selnovan.player.SyncUi

/**
 * Shared completion colour for check marks, finished bars, finished detail text and done step
 * markers.
 */
private val Green = Color(0xFF00C853)

/**
 * First-sync screen:
 *
 *  - **Header** – logo, state title, provider/account line,
 *  - **rows** – live channels plus the movie and series library builds, each
 *    with its own bar,
 *  - **step strip** – account → download → organize → ready,
 *  - **failure** – Try again / Close instead of the step strip.
 */
@Composable
fun SyncScreen(ctrl: AppController, s: SyncUi) {
    // Remembered so the same requester survives recomposition; it is attached only to the Try
    // again button, which exists only while an error is shown.
    val focusGate = remember { FocusRequester() }
    // Keyed on s.error, so the effect reruns each time the error changes. runCatching swallows any
    // failure from requestFocus, for example when the requester is not yet attached to a laid-out
    // node.
    LaunchedEffect(s.error) {
        if (s.error != null) runCatching { focusGate.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .drawBehind {
                // faint accent halo behind the content
                drawRect(
                    Brush.radialGradient(
                        colors = listOf(Color(0xFF002244).copy(alpha = 0.35f), Color.Transparent),
                        center = Offset(size.width / 2f, size.height * 0.45f),
                        radius = size.width * 0.7f,
                    )
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Fixed width, so every row's fillMaxWidth resolves to 640dp.
        Column(
            modifier = Modifier.width(640.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SelnovanLogo(size = 52.dp)
            Spacer(Modifier.height(18.dp))

            // Order matters: finished is tested before error, so a finished sync never shows the
            // failure title. vodIndexBusy splits "All set" from "Almost there" while the libraries
            // are still building.
            Text(
                when {
                    s.finished && !ctrl.vodIndexBusy -> "All set"
                    s.finished -> "Almost there"
                    s.error != null -> "That did not work"
                    else -> "Setting up your channels"
                },
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
            )
            // listOfNotNull drops missing parts, so a single value shows without the separator and
            // two nulls give an empty line.
            Text(
                listOfNotNull(s.providerName, s.accountNote).joinToString("   -   "),
                color = textDim,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )

            Spacer(Modifier.height(22.dp))
            // active is always true here, so the bar is drawn unless there is an error, in which
            // case ProgressTrack draws nothing. A null s.fraction makes the track sweep.
            SyncRow(
                title = "LIVE TV",
                detail = s.statusText,
                fraction = if (s.error == null) s.fraction else 0f,
                active = true,
                failed = s.error != null,
                done = s.finished,
            )
            Spacer(Modifier.height(12.dp))
            VodSyncRow("MOVIES", ctrl, VodKind.MOVIE, s)
            Spacer(Modifier.height(12.dp))
            VodSyncRow("SERIES", ctrl, VodKind.SERIES, s)

            Spacer(Modifier.height(22.dp))
            // An error swaps out both the step strip and the hint text.
            if (s.error != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FocusButton(
                        "Try again",
                        modifier = Modifier.focusRequester(focusGate),
                        onClick = { ctrl.retrySync() },
                    )
                    FocusButton("Close", onClick = { ctrl.dismissSync() })
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first three steps come from s.stepState by index. Ready depends only on
                    // finished: it is done (0) when finished and upcoming (2) otherwise, so it is
                    // never shown as active.
                    Step("Account", s.stepState(0))
                    Step("Download", s.stepState(1))
                    Step("Organize", s.stepState(2))
                    Step("Ready", if (s.finished) 0 else 2)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "This only happens the first time. Next time your channels open " +
                        "instantly and refresh by themselves.",
                    color = textDim,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** One library-build row, read straight from the controller's per-kind state. */
@Composable
private fun VodSyncRow(label: String, ctrl: AppController, kind: VodKind, s: SyncUi) {
    // A missing map entry or any state outside the three named ones falls to the else branch. Only
    // Building passes active = true, so it is the only library state whose track draws a bar;
    // Ready shows completion through the check icon and green text over an empty track.
    when (val state = ctrl.vodIndex[kind]) {
        is AppController.VodIndexState.Building ->
            SyncRow(label, state.text, state.fraction, active = true)
        is AppController.VodIndexState.Ready ->
            SyncRow(label, "Ready - searchable", 1f, active = false, done = true)
        is AppController.VodIndexState.Failed ->
            SyncRow(label, "Skipped for now - it will try again later", 0f, active = false)
        else -> SyncRow(
            label,
            when {
                // The error test comes first, so during a failed sync the row waits on the channel
                // list even when the provider has no library.
                s.error != null -> "Waiting for the channel list"
                ctrl.vodProviders().isEmpty() -> "Not available for this provider"
                else -> "Waiting..."
            },
            0f,
            active = false,
        )
    }
}

/**
 * The title is dimmed unless active. The check icon appears only when done.
 */
@Composable
private fun SyncRow(
    title: String,
    detail: String,
    fraction: Float?,
    active: Boolean,
    failed: Boolean = false,
    done: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF0B0F16))
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = if (active) Color.White else textDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
            )
            if (done) Icon(
                Icons.Filled.Check,
                contentDescription = "Done",
                modifier = Modifier.size(18.dp),
                tint = Green,
            )
        }
        Spacer(Modifier.height(8.dp))
        ProgressTrack(fraction, active = active, failed = failed, done = done)
        Spacer(Modifier.height(8.dp))
        // Colour priority is failed, then done, then active, then dim. Failed wins over done if
        // both are set.
        Text(
            detail,
            color = when {
                failed -> danger
                done -> Green
                active -> Color.White.copy(alpha = 0.85f)
                else -> textDim
            },
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
}

/**
 * Determinate bar animates to [fraction]. With no fraction a segment sweeps
 * across the track instead.
 */
@Composable
private fun ProgressTrack(fraction: Float?, active: Boolean, failed: Boolean, done: Boolean) {
    val shape = RoundedCornerShape(4.dp)
    // A null fraction animates toward 0. When a sweeping row later gets a fraction, the bar grows
    // from 0 over 250 ms.
    val animated by animateFloatAsState(fraction ?: 0f, tween(250), label = "sync")
    // Runs linearly from -0.3 to 1.0 every 1100 ms and then jumps back. It is created and kept
    // running for every track, including determinate ones.
    val sweep by rememberInfiniteTransition(label = "sweep").animateFloat(
        initialValue = -0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "pos",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.10f)),
    ) {
        // Inactive or failed rows keep only the faint background track.
        if (active && !failed) {
            if (fraction == null) {
                // Negative sweep values are clamped to 0, so for roughly the first 254 ms of each
                // cycle (0.3 of 1.3 × 1100 ms) the segment rests at the left edge.
                BoxWithFraction(sweep.coerceAtLeast(0f), 0.3f)
            } else {
                // fillMaxWidth takes a fraction of the track. With a 0.4 fraction, the 640dp row
                // minus 36dp of padding gives a 604dp track and a 241.6dp bar. When done, the
                // two-stop gradient becomes solid green.
                Box(
                    Modifier
                        .fillMaxWidth(animated)
                        .height(8.dp)
                        .background(
                            Brush.horizontalGradient(
                                if (done) listOf(Green, Green) else listOf(selnovanCyan, selnovanPink)
                            )
                        )
                )
            }
        }
    }
}

/** Segment of [widthFraction] of the track width, placed at [start] of the track. */
@Composable
private fun BoxWithFraction(start: Float, widthFraction: Float) {
    // BoxWithConstraints supplies maxWidth so the fractions can become dp offsets. start is
    // clamped to [0, 1 − widthFraction], so the segment never overruns the track. With a 0.3 width
    // on 604dp, the segment is 181.2dp and its start peaks at 422.8dp; sweep values above 0.7 pin
    // it to the right edge.
    BoxWithConstraints(Modifier.fillMaxWidth().height(8.dp)) {
        Box(
            Modifier
                .padding(start = maxWidth * start.coerceIn(0f, 1f - widthFraction))
                .width(maxWidth * widthFraction)
                .height(8.dp)
                .background(Brush.horizontalGradient(listOf(selnovanCyan, selnovanPink)))
        )
    }
}

/** Step-strip step: 0 = done, 1 = active, 2 = upcoming. */
@Composable
private fun Step(label: String, state: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Marker colour: 0 is green, 1 is cyan, and any other value, not just 2, is faint white.
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(
                    when (state) {
                        0 -> Green
                        1 -> selnovanCyan
                        else -> Color.White.copy(alpha = 0.15f)
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only done steps get the check. It has no content description because the label next
            // to it carries the meaning.
            if (state == 0) Icon(
                Icons.Filled.Check, null,
                modifier = Modifier.size(11.dp), tint = Color.Black,
            )
        }
        Spacer(Modifier.width(7.dp))
        // State 2 dims the label and state 1 bolds it. A done step keeps white text at medium
        // weight.
        Text(
            label,
            color = if (state == 2) textDim else Color.White,
            fontSize = 12.sp,
            fontWeight = if (state == 1) FontWeight.Black else FontWeight.Medium,
        )
    }
}
