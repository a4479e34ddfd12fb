/*
 * Passes items to VodOrder.newestFirst and returns that ordering unchanged.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodItem
import com.selnovan.engine.VodOrder

fun newestFirstItems(items: List<VodItem>): List<VodItem> = VodOrder.newestFirst(items)
