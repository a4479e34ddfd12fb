/*
 * Copies a Profile with the item's key appended to vodBlockedItems, to be applied through
 * updateProfile.
 */
package com.selnovan.player.ui

import com.selnovan.engine.Profile
import com.selnovan.engine.VodItem

internal class BlockItemUpdate(private val item: VodItem) : (Profile) -> Profile {
    override fun invoke(it: Profile) =
        it.copy(vodBlockedItems = it.vodBlockedItems + item.key)
}
