/*
 * Draws one channel row of an indexed lazy list as a PanelChannelRow. It marks the row as active
 * when its key matches the current channel and as a favorite when its key is in the profile's
 * favorites. One row receives a focus requester: the current row if there is one, otherwise the
 * first row. Click and Left-key handlers are kept in remembered slots. The click handler, a
 * ChannelPickAction, captures the controller, the selected group, onPick, the shown list, the row
 * index and the mode state.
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import com.selnovan.engine.Profile
import com.selnovan.engine.SortedChannel
import com.selnovan.player.AppController
import com.selnovan.player.key

/**
 * Every field is captured by the lazy list's item lambda. A change in ctrl, selected, onPick,
 * shown or the index causes the click handler to be rebuilt.
 */
internal class ChannelRowItem(
    private val items: List<SortedChannel>,
    private val current: SortedChannel,
    private val profile: Profile,
    private val currentIndex: Int,
    private val currentReq: FocusRequester,
    private val firstReq: FocusRequester,
    private val ctrl: AppController,
    private val selected: Group,
    private val onPick: Function2<SortedChannel, Int, Unit>,
    private val shown: List<SortedChannel>,
    private val showGroupsDelegate: MutableState<Boolean>,
    private val modeDelegate: MutableState<PlayerUiMode>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$itemsIndexed`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or
                if (`$composer`.changed(`$this$itemsIndexed`)) 4 else 2
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
        }
        // Same skip rule as for chips: the body runs unless the dirty bits show both the scope and
        // the index unchanged.
        if (`$composer`.shouldExecute(`$dirty` and 0x93 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // items is read here, while shown is passed to the click handler, so the two lists may
            // differ.
            val ch = items[index]
            `$composer`.startReplaceGroup(-486154880)
            sourceInformation(
                `$composer`,
                "CN(index,ch)*262@12071L21,270@12541L349,257@11769L1121:ChannelPanel.kt#ei4nzm",
            )
            // Rows are compared by key, not by identity, so a channel rebuilt with an equal key
            // still counts as active.
            val active =
                key(ch) ==
                    key(current)
            val favorite = key(ch) in profile.favorites
            val `$this$onKeyPress$iv` = Modifier
            val `key$iv$iv` = Key.DirectionLeft
            sourceInformationMarkerStart(
                `$composer`,
                -1539694505,
                "CC(remember):ChannelPanel.kt#9igjgp",
            )
            // Built once per slot from showGroupsDelegate and never invalidated.
            var `value$iv$iv` = `$composer`.rememberedValue()
            if (
                `value$iv$iv` ==
                    Composer.Companion.Empty
            ) {
                `value$iv$iv` =
                    ShowGroupsToggle(showGroupsDelegate = showGroupsDelegate)
                `$composer`.updateRememberedValue(`value$iv$iv`)
            }
            val onLeft = `value$iv$iv` as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            val `$this$onKeyPress$iv$iv0` = onKeyPress(
                `$this$onKeyPress$iv`,
                `key$iv$iv`,
                onLeft,
            )
            // The current row gets the current-item requester; with no current row, the first row gets the first-item one.
            val rowFocus = if (index == currentIndex) {
                Modifier.focusRequester(focusRequester = currentReq)
            } else if ((currentIndex < 0) && (index == 0)) {
                Modifier.focusRequester(focusRequester = firstReq)
            } else {
                Modifier
            }
            val `$this$onKeyPress$iv$iv1` =
                (`$this$onKeyPress$iv$iv0`).then(
                    rowFocus,
                )
            sourceInformationMarkerStart(
                `$composer`,
                -1539679137,
                "CC(remember):ChannelPanel.kt#9igjgp",
            )
            // Instance comparison is used for ctrl, selected and shown, so replacing any of them
            // with a new object forces a new click handler.
            val `invalid$iv$iv1` =
                (((`$composer`.changedInstance(ctrl)) or
                    (`$composer`.changedInstance(selected))) or
                    (`$composer`.changed(onPick))) or
                    (`$composer`.changedInstance(shown))
            // Index check, traced: a changed index sets 32 at the start of invoke, so (dirty and
            // 0x30) == 32 is true. An unchanged index sets 16, so 16 xor 0x30 = 32, which is not >
            // 32, and the result is false. Only unreported index bits reach
            // composer.changed(index).
            val `invalid$iv$iv2` =
                (`$dirty` and 0x70 xor 0x30 > 32 &&
                    `$composer`.changed(index)) ||
                    (`$dirty` and 0x30 == 32)
            var `value$iv$iv3` = `$composer`.rememberedValue()
            if (
                (`invalid$iv$iv1` or `invalid$iv$iv2`) ||
                (`value$iv$iv3` == Composer.Companion.Empty)
            ) {
                // The index is fixed inside the handler when it is built. This is why a new index
                // has to rebuild it.
                `value$iv$iv3` = ChannelPickAction(
                    ctrl = ctrl,
                    selected = selected,
                    onPick = onPick,
                    shown = shown,
                    index = index,
                    modeDelegate = modeDelegate,
                )
                `$composer`.updateRememberedValue(`value$iv$iv3`)
            }
            val onClick = `value$iv$iv3` as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            // The modifier chain combines the Left-key handler and, for one row only, a focus
            // requester.
            PanelChannelRow(
                channel = ch,
                active = active,
                favorite = favorite,
                onClick = onClick,
                modifier = `$this$onKeyPress$iv$iv1`,
                `$composer` = `$composer`,
                `$changed` = 0,
                `$default` = 0,
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the previous row output, including its focus requester, stays in
            // place.
            `$composer`.skipToGroupEnd()
        }
    }
}
