/*
 * Draws one audiobook row of a lazy list by index, marking books already on the shelf by id and
 * showing author, language and duration.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selnovan.engine.Audiobook
import com.selnovan.player.formatTime

class ShelfItemContent(
    private val items: List<Audiobook>,
    private val shelf: List<Audiobook>,
    private val onOpen: (Audiobook) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or this throws.
        val b = items[index]
        // "* " marque les livres déjà présents dans l'étagère
        val mark = if (shelf.any { it.id == b.id }) "* " else ""
        // Blank author or language and a non-positive duration are left out; seconds become
        // milliseconds for formatTime, so 90 becomes 90000.
        val info = listOfNotNull(
            b.author.ifBlank { null },
            b.language.ifBlank { null },
            if (b.durationSecs > 0) formatTime(b.durationSecs * 1000) else null,
        ).joinToString("   -   ")
        // Tapping the row hands this book to onOpen.
        SettingRow(mark + b.title, subtitle = info, leading = { Cover(b.coverUrl) }, onClick = { onOpen(b) })
    }
}
