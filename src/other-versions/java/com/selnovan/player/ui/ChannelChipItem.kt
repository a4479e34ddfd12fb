/*
 * Draws one chip entry of a lazy list. invoke takes the list scope and an index, reads the Chip at
 * that index from items, and emits a MenuText that shows the chip's name and count. Shared state
 * arrives through the two MutableState fields: chipDelegate decides which chip shows as selected,
 * and showGroupsDelegate is handed to the Left-key handler. Both handlers are stored in the
 * composer's remembered slots, so they are not rebuilt on every recomposition.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import com.selnovan.engine.Profile

/**
 * Implements the four-argument item lambda (scope, index, composer, changed flags) that a lazy
 * list calls once for each chip index.
 */
internal class ChannelChipItem(
    private val items: List<Chip>,
    private val chipDelegate: MutableState<String>,
    private val profile: Profile,
    private val showGroupsDelegate: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // When the caller reports nothing about the scope (bits 1–2 clear), ask the composer and
        // record 4 for changed or 2 for unchanged; the index slot uses 32 and 16 in the same way.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or
                if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
        }
        // The body is skipped only when the masked dirty bits equal 146 (0x92), the unchanged
        // pattern, and no force bit is set; otherwise it runs.
        if (`$composer`.shouldExecute(`$dirty` and 0x93 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index comes from the lazy list, so it must lie within items, or this throws.
            val ch = items[index]
            `$composer`.startReplaceGroup(-335275295)
            sourceInformation(
                `$composer`,
                "CN(c)*248@11366L21,249@11419L17,244@11043L393:ChannelPanel.kt#ei4nzm",
            )
            // For example, Chip("News", 12, …) gives the label "News (12)".
            val label = "${ch.name} (${ch.count})"
            // Selection is matched by name, so two chips with the same name would both show as
            // selected.
            val sel =
                chipDelegate.value == ch.name
            // A chip with empty keys is never a favorite. With keys ["a","b"], both must be in
            // favoriteCategories; "a" alone is not enough.
            val fav =
                ch.keys.isNotEmpty() &&
                    ch.keys.all { it in profile.favoriteCategories }
            val `$this$onKeyPress$iv` = Modifier
            val `key$iv$iv` = Key.DirectionLeft
            sourceInformationMarkerStart(
                `$composer`,
                -1950468018,
                "CC(remember):ChannelPanel.kt#9igjgp",
            )
            // Nothing invalidates this slot, so the handler is built from showGroupsDelegate only
            // the first time and reused afterwards.
            var `value$iv$iv` = `$composer`.rememberedValue()
            if (
                `value$iv$iv` ==
                    Composer.Companion.Empty
            ) {
                `value$iv$iv` =
                    GroupsToggleAction(showGroupsDelegate = showGroupsDelegate)
                `$composer`.updateRememberedValue(`value$iv$iv`)
            }
            // The remembered value is cast to a no-argument function, which is how onKeyPress and
            // MenuText receive it.
            val onLeft = `value$iv$iv` as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            val `$this$onKeyPress$iv$iv0` = onKeyPress(
                `$this$onKeyPress$iv`,
                `key$iv$iv`,
                onLeft,
            )
            sourceInformationMarkerStart(
                `$composer`,
                -1950466326,
                "CC(remember):ChannelPanel.kt#9igjgp",
            )
            // The click handler is rebuilt when the chipDelegate state object changes or a
            // different Chip instance arrives at this index. Otherwise the cached
            // ChipSelectAction, which captured the old chip, is reused.
            val `invalid$iv$iv1` =
                (`$composer`.changed(chipDelegate)) or
                    (`$composer`.changedInstance(ch))
            var `value$iv$iv1` = `$composer`.rememberedValue()
            if (
                `invalid$iv$iv1` ||
                (`value$iv$iv1` == Composer.Companion.Empty)
            ) {
                `value$iv$iv1` = ChipSelectAction(
                    chip = ch,
                    chipDelegate = chipDelegate,
                )
                `$composer`.updateRememberedValue(`value$iv$iv1`)
            }
            val onClick = `value$iv$iv1` as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            // changed = 0 makes MenuText compare its own arguments, since this caller reports
            // nothing about them.
            MenuText(
                text = label,
                selected = sel,
                isFav = fav,
                onClick = onClick,
                modifier = `$this$onKeyPress$iv$iv0`,
                `$composer` = `$composer`,
                `$changed` = 0,
                `$default` = 16,
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously emitted chip unchanged.
            `$composer`.skipToGroupEnd()
        }
    }
}
