/*
 * Select handler for a video: it records the video's key so focus can return to it, then opens its
 * menu.
 */
package com.selnovan.player.ui

import androidx.compose.runtime.MutableState
import com.selnovan.engine.VodItem

internal class VodSelectAction(
    private val v: VodItem,
    private val restoreKey: MutableState<String>,
    private val vodMenu: MutableState<VodItem?>
) : () -> Unit {
    override fun invoke() { restoreKey.value = v.key; vodMenu.value = v }
}
