/*
 * Draws one menu row for the GroupMode at the given index, marking the row that equals the current
 * mode as selected. Clicking a row runs SetLiveModeAction, which switches the controller's live
 * mode and clears its group key, and that action is remembered across recompositions.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnovan.player.AppController
import com.selnovan.player.GroupMode

private class GroupModeItemContent(
    private val items: List<GroupMode>,
    private val modeInlined: GroupMode,
    private val ctrlInlined: AppController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Unless the caller already reports the scope's status, ask the composer and record
        // changed as 4 or unchanged as 2.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs when the masked bits differ from 146; with changed 0 and both inputs
        // unchanged, dirty is 18, and 18 and 147 is 18, so the first argument is true.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val m = items[index]
            composer.startReplaceGroup(147668511)
            sourceInformation(composer, "CN(m)*190@8311L126,190@8271L166:LiveTvScreen.kt#ei4nzm")
            val label = m.label
            val selected = m == modeInlined
            val onClick = run {
                sourceInformationMarkerStart(composer, -272329924, "CC(remember):LiveTvScreen.kt#9igjgp")
                var remembered = composer.rememberedValue()
                // Kotlin's or evaluates both changed checks; a new action is built when the
                // controller instance or the mode ordinal changes, or when nothing is remembered
                // yet.
                if (composer.changedInstance(ctrlInlined) or
                    composer.changed(m.ordinal) ||
                    remembered === Composer.Empty
                ) {
                    remembered = SetLiveModeAction(ctrlInlined, m)
                    composer.updateRememberedValue(remembered)
                }
                sourceInformationMarkerEnd(composer)
                @Suppress("UNCHECKED_CAST")
                remembered as () -> Unit
            }
            MenuText(label, selected, null, false, null, onClick, composer, 0, 28)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped rows keep what they last drew.
            composer.skipToGroupEnd()
        }
    }
}
