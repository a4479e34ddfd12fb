/*
 * Draws one row of an archive item list inside a lazy list. The item at the row index supplies the
 * title, a detail line of year, media kind and creator, and a cover lambda. A remembered click
 * handler passes the item to onOpen. The handler is rebuilt only when onOpen or the item instance
 * changes, so other recompositions reuse it.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnovan.engine.ArchiveItem

class ItemListItem(private val items: List<ArchiveItem>, private val onOpen: Function1<ArchiveItem, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val composer = p3
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = p4
        // Stores in dirty whether the scope changed, unless the caller's flags already say so. The
        // index is handled the same way below.
        if ((p4 and 0b000110) == 0) {
            dirty = p4 or (if (composer.changed(p1)) 0b000100 else 0b000010)
        }
        if ((p4 and 0b110000) == 0) {
            dirty = dirty or (if (composer.changed(p2)) 0b100000 else 0b010000)
        }
        // The row is skipped, and its previous output kept, unless the flags show a change or the
        // composer asks for a run.
        if (!composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item = this.items[p2]
            composer.startReplaceGroup(685316761)
            sourceInformation(composer, "CN(it)*104@5425L22,105@5475L14,101@5158L331:ArchiveScreen.kt#ei4nzm")
            val line = item.title
            // A blank year or creator is dropped, but the media kind is always present, so the
            // text is never empty. For example, a blank year gives "audio", then the separator,
            // then the creator.
            val detail = listOfNotNull(if (item.year.isBlank()) null else item.year, if (item.isAudio) "audio" else "video", if (item.creator.isBlank()) null else item.creator).joinToString("   -   ")
            // The cover lambda is tied to a fixed key, so ItemListCover content for this row stays
            // within the same composition slot.
            val cover = rememberComposableLambda(-404966078, true, ItemListCover(item), composer, 54)
            sourceInformationMarkerStart(composer, 1961779469, "CC(remember):ArchiveScreen.kt#9igjgp")
            val changed = composer.changed(this.onOpen) or composer.changedInstance(item)
            var rememberedValue: Any? = composer.rememberedValue()
            if (changed || rememberedValue == Composer.Empty) {
                rememberedValue = { this.onOpen(item) }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            SettingRow(line, null, detail, false, false, null, cover, onClick, composer, 0b110000000000000000000, 0b111010)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
