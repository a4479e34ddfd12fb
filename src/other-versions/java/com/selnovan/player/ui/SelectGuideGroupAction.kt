package com.selnovan.player.ui

import com.selnovan.player.AppController
import unnamed.f41
import unnamed.s04
import unnamed.sb2

/** Click action that selects a guide group and clears the program info. */
internal class SelectGuideGroupAction(
    val ctrl: AppController,
    val group: GuideGroup,
    val info: sb2,
) : f41 {
    override fun invoke(): Any? {
        ctrl.setGuideGroupKey(group.key)
        // Program info is reset to null right after the new group key is set.
        GuideScreenKt.`GuideContent$lambda$18`(info, null)
        return s04.a
    }
}
