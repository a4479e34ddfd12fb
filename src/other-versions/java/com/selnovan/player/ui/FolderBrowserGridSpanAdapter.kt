/*
 * Adapts a span function written per entry to the index-based callback that a lazy grid span
 * parameter expects.
 */
package com.selnovan.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.selnovan.engine.LocalEntry

/**
 * Span mapper for folder browser LazyVerticalGrid.
 */
internal class FolderBrowserGridSpanAdapter(
    private val span: LazyGridItemSpanScope.(LocalEntry) -> GridItemSpan,
    private val items: List<LocalEntry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope becomes the receiver of span. An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
