/*
 * Draws the cover for one archive item by passing its coverUrl to Cover. ItemListItem wraps this
 * class with rememberComposableLambda and hands it to SettingRow as an argument.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnovan.engine.ArchiveItem

class ItemListCover(private val item: ArchiveItem) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val composer = p1
        sourceInformation(composer, "C104@5427L18:ArchiveScreen.kt#ei4nzm")
        // Drawing is skipped, and the last output is kept, unless the flags show a change or the
        // composer asks for a run.
        if (!composer.shouldExecute((p2 and 0b11) != 0b10, p2 and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-404966078, p2, -1, "com.selnovan.player.ui.ItemList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveScreen.kt:104)")
            }
            Cover(this.item.coverUrl, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
