/*
 * Open handler for a video: it records the video's key so focus can return to it, then asks the
 * controller to show its details.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.VodItem
import com.selnovan.player.AppController

internal class VodDetailAction(
    private val v: VodItem,
    private val ctrl: AppController,
    private val restoreKey: MutableState<String>
) : () -> Unit {
    override fun invoke() { restoreKey.value = v.key; ctrl.setVodDetail(v) }
}
