/*
 * Turns a per-category span function into an index-based one: the index picks the category from
 * items, and the span lambda runs with the grid's span scope as its receiver.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.selnovan.engine.VodCategory

class VodCategorySpanAt(
    private val span: LazyGridItemSpanScope.(VodCategory) -> GridItemSpan,
    private val items: List<VodCategory>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        with(scope) {
            return span(items[index])
        }
    }
}
