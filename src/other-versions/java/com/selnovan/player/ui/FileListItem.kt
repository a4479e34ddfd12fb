/*
 * Draws one row of an archive item's file list inside a lazy list. It takes the file at the row
 * index and builds a detail line from the file's duration and the profile's saved progress. It
 * shows the row through SettingRow with a click handler that plays every loaded file, starting at
 * this one. The handler is kept in composition memory and rebuilt only when the controller, the
 * load state, the item or the file instance changes. It expects load to be Load.Ok whenever it
 * runs.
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

import com.selnovan.engine.ArchiveFile
import com.selnovan.engine.ArchiveItem
import com.selnovan.engine.Profile
import com.selnovan.player.AppController
import com.selnovan.player.formatTime

class FileListItem(
    private val items: List<ArchiveFile>,
    private val profile: Profile,
    private val item: ArchiveItem,
    private val controller: AppController,
    private val load: Load<List<ArchiveFile>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val composer = p3
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = p4
        // When the caller's flags give no verdict on the scope, the composer is asked whether it
        // changed and the answer is stored in dirty. The index gets the same treatment just below.
        if ((p4 and 0b000110) == 0) {
            dirty = p4 or (if (composer.changed(p1)) 0b000100 else 0b000010)
        }
        if ((p4 and 0b110000) == 0) {
            dirty = dirty or (if (composer.changed(p2)) 0b100000 else 0b010000)
        }
        // The whole row is skipped, and what it drew before is kept, unless the flags show a
        // change or the composer asks for a run.
        if (!composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // p2 is the row index and must lie within items.
            val file = this.items[p2]
            composer.startReplaceGroup(1984645678)
            sourceInformation(composer, "CN(f)*153@8075L62,146@7571L566:ArchiveScreen.kt#ei4nzm")
            // Progress is keyed by both the item id and the file name, so equal file names in
            // different items keep separate progress.
            val progress = this.profile.progressFor("archive:${this.item.id}:${file.name}")
            val line = file.title
            // A zero or negative duration drops the time part, and seconds are turned into
            // milliseconds for formatTime. The finished and resumable flags each add their own
            // part. When no part applies, the detail is null rather than an empty string.
            val detail = listOfNotNull(
                if ((file.durationSecs > 0)) formatTime(file.durationSecs * 1000) else null,
                if (progress != null && progress.resumable) "stopped at ${formatTime(progress.positionMs)}" else null,
                if (progress?.finished == true) "played" else null
            ).joinToString("   -   ").ifEmpty { null }
            sourceInformationMarkerStart(composer, 895323142, "CC(remember):ArchiveScreen.kt#9igjgp")
            val changed = composer.changedInstance(this.controller) or composer.changedInstance(this.load) or composer.changedInstance(this.item) or composer.changedInstance(file)
            var rememberedValue: Any? = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on a first composition.
            if (changed || rememberedValue == Composer.Empty) {
                // Plays all files of the item, starting at the tapped one
                rememberedValue = {
                    val files = (this.load as Load.Ok).value
                    val targets = files.map { aFile -> this.item.fileTarget(aFile) }
                    this.controller.watch(
                        targets,
                        (this.load as Load.Ok).value.indexOf(file)
                    )
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            SettingRow(
                line,
                null,
                detail,
                false,
                false,
                null,
                null,
                onClick,
                composer,
                0,
                0b1111010
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
