/*
 * Writes a program choice into three sb2 holders: info gets kl2 of the channel and program,
 * focusRow gets the channel key, and focusOnCell gets the focused flag.
 */
package com.selnovan.player.ui

import com.selnovan.engine.GuideProgram
import com.selnovan.engine.SortedChannel
import com.selnovan.player.PlaybackManagerKt
import unnamed.kl2
import unnamed.s04
import unnamed.sb2
import unnamed.v41

/** Remembers the focused program, its row and whether a cell holds the focus. */
internal class ProgramSelectAction(
    val channel: SortedChannel,
    val info: sb2,
    val focusRow: sb2,
    val focusOnCell: sb2,
) : v41 {
    /**
     * Each call overwrites all three holders, so the most recent call wins.
     */
    fun invoke(p: GuideProgram, focused: Boolean) {
        GuideScreenKt.`GuideContent$lambda$18`(info, kl2(channel, p))
        GuideScreenKt.`GuideContent$lambda$29`(focusRow, PlaybackManagerKt.key(channel))
        GuideScreenKt.`GuideContent$lambda$32`(focusOnCell, focused)
    }

    /**
     * The casts throw ClassCastException for other argument types; the method returns s04.a.
     */
    override fun invoke(program: Any?, focused: Any?): Any? {
        invoke(program as GuideProgram, focused as Boolean)
        return s04.a
    }
}
