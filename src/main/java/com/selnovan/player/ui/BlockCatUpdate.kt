/*
 * Copies the BlockRules with vodCategoryBlockKey(category) appended to blockedCategories.
 * Favorites store category.key instead, so the two keys may differ.
 */
package com.selnovan.player.ui

import com.selnovan.engine.BlockRules
import com.selnovan.engine.VodCategory
import com.selnovan.engine.vodCategoryBlockKey

internal class BlockCatUpdate(private val category: VodCategory) : (BlockRules) -> BlockRules {
    override fun invoke(it: BlockRules) =
        it.copy(blockedCategories = it.blockedCategories + vodCategoryBlockKey(category))
}
