/*
 * Click action for a VOD item: it stores the item's key in lastOpened, then sets the item as the
 * controller's vodDetail.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.VodItem
import com.selnovan.player.AppController

class VodItemOpenAction(
    private val item: VodItem,
    private val ctrl: AppController,
    private val lastOpened: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        lastOpened.value = item.key
        ctrl.vodDetail = item
    }
}
