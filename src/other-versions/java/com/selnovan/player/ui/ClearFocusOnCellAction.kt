package com.selnovan.player.ui

import unnamed.f41
import unnamed.s04
import unnamed.sb2

/** Focus action that marks a grid cell as holding the focus. */
internal class ClearFocusOnCellAction(
    val focusOnCell: sb2,
) : f41 {
    override fun invoke(): Any? {
        // Always sets focusOnCell to true and never clears it.
        GuideScreenKt.`GuideContent$lambda$32`(focusOnCell, true)
        return s04.a
    }
}
