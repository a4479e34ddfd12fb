/*
 * Supplies one channel's row in the guide grid as an x41 item function. The generic invoke casts
 * its arguments and calls the typed invoke. The typed invoke merges change bits for the scope and
 * the index into flags, then either builds the row or calls V. To build the row it takes the
 * channel at index, its store and a requester from cellRequesters, reuses or rebuilds two row
 * actions, and calls GuideGridRow.
 */
package com.selnovan.player.ui

import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.GuideState
import com.selnovan.player.PlaybackManagerKt
import java.text.SimpleDateFormat
import unnamed.f41
import unnamed.l71
import unnamed.m11
import unnamed.q20
import unnamed.q83
import unnamed.s04
import unnamed.sb2
import unnamed.sl3
import unnamed.t20
import unnamed.v41
import unnamed.x41
import unnamed.zt1

/** Lazy-list item content showing the guide grid row of one channel. */
class ChannelRowContent(
    val items: List<SortedChannel>,
    val ready: GuideState.Ready,
    val startSec: Long,
    val endSec: Long,
    val scroll: q83,
    val totalDp: Float,
    val fmt: SimpleDateFormat,
    val cellRequesters: HashMap<String, m11>,
    val ctrl: AppController,
    val channels: List<SortedChannel>,
    val nowSec: sl3,
    val info: sb2,
    val focusRow: sb2,
    val focusOnCell: sb2,
) : x41 {
    fun invoke(itemScope: zt1, index: Int, composer: t20, changed: Int) {
        var flags = changed
        // Record whether the item scope and the index changed since the last composition.
        if (changed and 0x6 == 0) {
            val current = composer as l71
            // This runs only when the caller left bits 0x6 clear: f reporting the scope adds 0x4,
            // otherwise 0x2.
            flags = flags or if (current.f(itemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            val current = composer as l71
            flags = flags or if (current.d(index)) 0x20 else 0x10
        }
        // For example, flags 0x92 masks to 0x92 and gives false, while 0x93 or 0x12 give true; the
        // result goes to S together with the low bit.
        val defaultHandled = ((flags and 0x93) != 0x92)
        val current = composer as l71
        if (current.S(flags and 0x1, defaultHandled)) {
            val ch = items[index]
            current.a0(55703298)
            val store = ready.stores[ch.providerId]
            val nowSec = GuideScreenKt.`GuideContent$lambda$21`(this.nowSec)
            // Each channel key gets one m11, created on first use and kept in the shared map so
            // later calls reuse it; channels with equal keys share one requester.
            val requester = cellRequesters.getOrPut(PlaybackManagerKt.key(ch)) { m11() }
            val channelChanged = current.h(ch)
            val cachedSelect = current.P()
            // The action is rebuilt and passed to j0 when h reports the channel or P yields q20.a;
            // otherwise the value from P is reused.
            val captureRow: v41 = if (channelChanged || cachedSelect === q20.a) {
                ProgramSelectAction(ch, info, focusRow, focusOnCell).also { current.j0(it) }
            } else cachedSelect as v41
            // With index bit 0x20 set, (flags and 0x30) is 32 and the action is rebuilt. With 0x10
            // alone in 0x70, 0x10 xor 0x30 is 32, which is not above 32, so only ctrl or channels
            // decide.
            val playChanged = current.h(ctrl) or current.h(channels) or
                (((flags and 0x70) xor 0x30) > 32 && current.d(index) || (flags and 0x30) == 32)
            val cachedPlay = current.P()
            val playRow: f41 = if (playChanged || cachedPlay === q20.a) {
                PlayChannelAction(ctrl, channels, index).also { current.j0(it) }
            } else cachedPlay as f41
            GuideScreenKt.`_access$GuideGridRow_BxUkNYg`(
                ch,
                store,
                nowSec,
                startSec,
                endSec,
                scroll,
                totalDp,
                fmt,
                requester,
                captureRow,
                playRow,
                current,
                0x0,
                0x0,
            )
            current.p(false)
        } else {
            current.V()
        }
    }

    override fun invoke(itemScope: Any?, index: Any?, composer: Any?, changed: Any?): Any? {
        invoke(itemScope as zt1, (index as Number).toInt(), composer as t20, (changed as Number).toInt())
        return s04.a
    }
}
