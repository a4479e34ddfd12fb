/*
 * Draws the lazy-list row for the country at a given index, labelled with the pair's second
 * String, and on tap writes the whole pair into countryDelegate. Change bits checked against the
 * composer decide whether the row is skipped, and the tap lambda stays remembered until the item
 * changes.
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

class CountrySettingItem(
    private val items: List<Pair<String, String>>,
    private val countryDelegate: MutableState<Pair<String, String>?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, i: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var i2: Int
        if ((i and 6) == 0) {
            i2 = (if (composer.changed(lazyItemScope)) 4 else 2) or i
        } else {
            i2 = i
        }
        // Mask 48 holds the index's change state; when it is unset, 32 marks a changed index and
        // 16 an unchanged one.
        if ((i and 48) == 0) {
            i2 = i2 or (if (composer.changed(index)) 32 else 16)
        }
        if (!composer.shouldExecute((i2 and 147) != 146, i2 and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(802480018, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        val item = this.items[index]
        composer.startReplaceGroup(324830666)
        sourceInformation(composer, "CN(c)*89@4901L15,89@4880L36:PodcastScreen.kt#ei4nzm")
        val str = item.second
        sourceInformationMarkerStart(composer, 564668388, "CC(remember):PodcastScreen.kt#9igjgp")
        // Comparing the item rather than the index keeps the remembered handler when a different
        // index holds the same pair; the first composition always builds it because the slot is
        // still Empty.
        val changed = composer.changed(item)
        var value = composer.rememberedValue()
        if (changed || value == Composer.Empty) {
            value = { countryDelegate.value = item }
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
