/*
 * Supplies one guide group's chip as an x41 item function. It uses the same change-bit handling as
 * the channel row before choosing between building the chip and calling V. The chip's text, flag
 * and selection come from the group at index. Its focus and click actions are reused or rebuilt
 * before GuideChip is called.
 */
package com.selnovan.player.ui

import com.selnovan.player.AppController
import unnamed.f41
import unnamed.l71
import unnamed.q20
import unnamed.s04
import unnamed.sb2
import unnamed.t20
import unnamed.x41
import unnamed.zt1

/** Lazy-list item content showing the chip of one guide group. */
class GroupChipItem(
    val items: List<GuideGroup>,
    val selected: GuideGroup,
    val ctrl: AppController,
    val focusOnCell: sb2,
    val info: sb2,
) : x41 {
    fun invoke(itemScope: zt1, index: Int, composer: t20, changed: Int) {
        var flags = changed
        // Record whether the item scope and the index changed since the last composition.
        if (changed and 0x6 == 0) {
            val current = composer as l71
            flags = flags or if (current.f(itemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            val current = composer as l71
            flags = flags or if (current.d(index)) 0x20 else 0x10
        }
        val defaultHandled = ((flags and 0x93) != 0x92)
        val current = composer as l71
        if (current.S(flags and 0x1, defaultHandled)) {
            val group = items[index]
            current.a0(-327404141)
            // The label is the title, two spaces, then the channel count, e.g. "News  12".
            val label = "${group.title}  ${group.channels.size}"
            // An explicit flag wins; otherwise a starred group gets "*" and any other group gets
            // null.
            val flag = group.flag ?: if (group.starred) "*" else null
            // Groups are compared by key, so a different object with the selected key still counts
            // as selected.
            val isSelected = group.key == selected.key
            val cached = current.P()
            // This action is built only when P yields q20.a, with no h check, so a change of group
            // alone does not rebuild it.
            val onFocus: f41 = if (cached === q20.a) {
                ClearFocusOnCellAction(focusOnCell).also { current.j0(it) }
            } else cached as f41
            val clickable = (current.h(ctrl) or current.h(group))
            val gen = current.P()
            // The action is rebuilt when h reports ctrl or the group, so a click selects the group
            // now at this index.
            val onClick: f41 = if (clickable || gen === q20.a) {
                SelectGuideGroupAction(ctrl, group, info).also { current.j0(it) }
            } else gen as f41
            GuideScreenKt.GuideChip(
                label,
                flag,
                isSelected,
                false,
                onFocus,
                onClick,
                current,
                0x6000,
                0x8,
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
