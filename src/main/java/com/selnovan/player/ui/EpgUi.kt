/*
 * Compose pieces for a channel's guide panel and its live stream-details panel. rememberEpg
 * produces an EpgResult for a channel, and EpgBlock draws it as NOW and NEXT lines, with a
 * progress bar that rememberNowSec keeps current. StreamFactsBlock shows FactsLines only for the
 * channel that is actually playing. FactsLines reads the player's measured StreamFacts and
 * compares them with the channel's advertised quality to give a colour-coded verdict.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnovan.engine.EpgProgram
import com.selnovan.engine.EpgResult
import com.selnovan.engine.QualityVerdict
import com.selnovan.engine.SortedChannel
import com.selnovan.engine.StreamFacts
import com.selnovan.player.AppController
import com.selnovan.player.PlayStatus
import com.selnovan.player.key

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

// Live EPG ("What's on") + the live stream-facts readout. Guide data comes from
// AppController.loadEpg.

private val Amber = Color(0xFFFFB300)

/**
 * Amber colours the LOWER verdict in FactsLines, and this Green colours both VERIFIED and BETTER.
 */
private val Green = Color(0xFF00C853)

/**
 * Resolves "now/next" for [ch]. When the channel has a guide id the load is debounced by
 * [dwellMs] so rapid zapping doesn't trigger a load per channel. A null channel resolves to null.
 */
@Composable
fun rememberEpg(ctrl: AppController, ch: SortedChannel?, dwellMs: Long = 900L): State<EpgResult?> =
    produceState<EpgResult?>(initialValue = null, key1 = ch?.key()) {
        // Clearing first keeps the previous channel's guide from showing under a new channel. A
        // key change cancels this coroutine, pending delay included, and that cancellation is what
        // does the debouncing.
        value = null
        if (ch == null) return@produceState
        // A channel with no guide id skips the wait, but loadEpg is still called for it.
        if (!ch.epgId.isNullOrBlank()) delay(dwellMs)
        value = ctrl.loadEpg(ch)
    }

/**
 * Epoch seconds, first read at composition. The loop stops when the caller leaves composition and
 * its coroutine is cancelled.
 */
@Composable
private fun rememberNowSec(): State<Long> = produceState(initialValue = System.currentTimeMillis() / 1000) {
    while (true) {
        value = System.currentTimeMillis() / 1000
        // The bar moves in 20-second steps rather than continuously.
        delay(20_000) // tick so the progress bar advances
    }
}

/**
 * Formats in the device's default time zone on a 24-hour clock, turning seconds into milliseconds
 * first. With a UTC zone, 3600 gives "01:00".
 */
private fun clock(sec: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sec * 1000))

// ── Inline NOW / NEXT block ───────────────────────────────────────────────────────

@Composable
fun EpgBlock(result: EpgResult?, hasGuideId: Boolean, modifier: Modifier = Modifier) {
    // Reading the ticking state here makes the whole block recompose on each tick, so
    // progress(now) is recomputed.
    val now by rememberNowSec()
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when (result) {
            // A null result covers both a pending load and a missing channel, so hasGuideId picks
            // the wording.
            null -> Text(if (hasGuideId) "Loading the guide..." else "No guide for this channel",
                color = textDim, fontSize = 11.sp, maxLines = 1)
            is EpgResult.Found -> {
                val nowP = result.data.now
                val nextP = result.data.next
                // The progress bar depends on NOW just as its line does, so NEXT alone shows no
                // bar.
                if (nowP != null) ProgramLine("NOW", nowP, highlight = true)
                if (nowP != null) ProgressBar(nowP.progress(now))
                if (nextP != null) ProgramLine("NEXT", nextP, highlight = false)
                if (nowP == null && nextP == null)
                    Text("No guide for this channel", color = textDim, fontSize = 11.sp)
            }
            EpgResult.NoData -> Text("No guide data for this channel", color = textDim, fontSize = 11.sp, maxLines = 1)
            EpgResult.Disabled -> Text("Guide is turned off in Settings", color = textDim, fontSize = 11.sp, maxLines = 1)
            EpgResult.Unsupported -> Text("Guide not available for this source type yet", color = textDim, fontSize = 11.sp, maxLines = 1)
            is EpgResult.Failed -> Text(result.message, color = textDim, fontSize = 11.sp, maxLines = 1)
        }
    }
}

@Composable
private fun ProgramLine(label: String, program: EpgProgram, highlight: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The 34 dp label column matches ProgressBar's 34 dp start padding, so the bar lines up
        // under the title.
        Text(label, color = if (highlight) selnovanCyan else textDim, fontSize = 10.sp,
            fontWeight = FontWeight.Black, modifier = Modifier.width(34.dp))
        // With weight and fill = false, a long title shrinks and ellipsizes while the time text
        // stays visible, and a short one doesn't stretch.
        Text(program.title, color = if (highlight) Color.White else Color.White.copy(alpha = 0.75f),
            fontSize = if (highlight) 12.sp else 11.sp,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        // NOW shows its start-end range, while NEXT shows only its start time.
        Text(if (highlight) "  ${clock(program.startSec)}-${clock(program.endSec)}" else "  ${clock(program.startSec)}",
            color = textDim, fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
private fun ProgressBar(progress: Float) {
    // The grey track takes the full width, and the cyan box inside fills a fraction of it.
    Box(modifier = Modifier.padding(start = 34.dp, top = 2.dp, bottom = 3.dp).fillMaxWidth()
        .height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.15f)),
        contentAlignment = Alignment.TopStart) {
        // Clamping maps progress below 0 to an empty bar and above 1 to a full one. A progress of
        // 0.5 fills half the track.
        Box(modifier = Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(selnovanCyan))
    }
}

// ── Stream facts + quality verdict ────────────────────────────────────────────────

@Composable
fun StreamFactsBlock(ctrl: AppController, ch: SortedChannel?, previewOn: Boolean, modifier: Modifier = Modifier) {
    val playback = ctrl.playback
    // The facts belong to whatever is playing, so they are shown only when that is this channel
    // and it is in the Playing state.
    val isThisLive = ch != null && playback.current?.key() == ch.key() && playback.status is PlayStatus.Playing
    val facts = playback.facts
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // At least one of class, audio or video must be known, or the hint is shown.
        if (isThisLive && facts != null && (facts.actualClass != null || facts.audioText != null || facts.videoText != null)) {
            // Here ch is non-null, because isThisLive already checked it.
            FactsLines(facts, ch!!, compact = false)
        } else {
            val hint = if (previewOn) "Stream details appear once the preview is playing"
                       else "Stream details appear when you watch the channel"
            Text(hint, color = textDim, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/** Honest live readout: actual class + dims/fps + codecs, plus an advertised-vs-actual line. */
@Composable
fun FactsLines(facts: StreamFacts, ch: SortedChannel, compact: Boolean) {
    val actual = facts.actualClass
    val verdict = StreamFacts.verdict(ch.quality, actual)
    // This is null when the channel advertises no quality, and "UHD" is shown as "4K".
    val advertised = ch.quality?.name?.replace("UHD", "4K")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (actual != null) {
            Text(actual.label, color = selnovanCyan, fontSize = if (compact) 12.sp else 13.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(8.dp))
        }
        // A null part is dropped along with its separator, so resolution alone prints without " -
        // ". If both are null an empty Text is still placed.
        val res = listOfNotNull(facts.resolutionText, facts.frameRateText).joinToString("  -  ")
        Text(res, color = Color.White, fontSize = 11.sp, maxLines = 1)
    }
    // The codec line is left out entirely when neither codec text is known.
    val media = listOfNotNull(facts.videoText, facts.audioText).joinToString("   |   ")
    if (media.isNotEmpty()) Text(media, color = textDim, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    // UNKNOWN draws nothing, so the block ends after the codec line.
    when (verdict) {
        QualityVerdict.LOWER -> Text("Advertised $advertised, actual ${actual?.label}",
            color = Amber, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        QualityVerdict.VERIFIED -> Text("Matches advertised $advertised", color = Green, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
        QualityVerdict.BETTER -> Text("Better than advertised ($advertised)", color = Green, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
        QualityVerdict.UNKNOWN -> Unit
    }
}
