/*
 * Stores this category's key under the constructor's kind in the controller's vodCategoryKey,
 * replacing the one kept there before. It uses the kind it was given, not category.kind.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodCategory
import com.selnovan.engine.VodKind
import com.selnovan.player.AppController

internal class RememberCategoryKey(
    private val ctrl: AppController,
    private val kind: VodKind,
    private val category: VodCategory,
) : () -> Unit {
    override fun invoke() {
        ctrl.vodCategoryKey[kind] = category.key
    }
}
