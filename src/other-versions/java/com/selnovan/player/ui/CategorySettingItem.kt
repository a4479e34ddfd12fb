/*
 * Draws the lazy-list row for the category at a given index, labelled with the pair's String, and
 * on tap stores that whole pair in categoryDelegate. Change bits checked against the composer
 * decide whether the row is skipped, and the tap handler is remembered so it is rebuilt only for a
 * different item.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CategorySettingItem(
    private val items: List<Pair<String, Int?>>,
    private val categoryDelegate: MutableState<Pair<String, Int?>?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, i: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var i2: Int
        // Mask 6 holds lazyItemScope's change state; if the caller left it at 0, the composer is
        // asked and 4 (changed) or 2 (same) is recorded.
        if ((i and 6) == 0) {
            i2 = (if (composer.changed(lazyItemScope)) 4 else 2) or i
        } else {
            i2 = i
        }
        if ((i and 48) == 0) {
            i2 = i2 or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping is possible only when the masked bits equal 146; with i = 0 and nothing
        // changed, i2 = 2 or 16 = 18, which differs, so the row is drawn.
        if (!composer.shouldExecute((i2 and 147) != 146, i2 and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(802480018, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        val item = this.items[index]
        composer.startReplaceGroup(-349236119)
        sourceInformation(composer, "CN(c)*93@5200L16,93@5180L36:PodcastScreen.kt#ei4nzm")
        val str = item.first
        sourceInformationMarkerStart(composer, -704001722, "CC(remember):PodcastScreen.kt#9igjgp")
        val changed = composer.changed(item)
        var value = composer.rememberedValue()
        if (changed || value == Composer.Empty) {
            value = { categoryDelegate.value = item }
            composer.updateRememberedValue(value)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = value as () -> Unit
        sourceInformationMarkerEnd(composer)
        SettingRow(str, null, null, false, false, null, null, onClick, composer, 0, 126)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
