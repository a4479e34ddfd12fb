/*
 * When invoked, makes this item the value of the shared focusedItem state, and does nothing else.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.VodItem

internal class FocusItemAction(
    private val item: VodItem,
    private val focusedItem: MutableState<VodItem?>,
) : () -> Unit {
    override fun invoke() {
        focusedItem.value = item
    }
}
