package com.selnovan.player.ui

import com.selnovan.engine.LocalEntry

/** Key lookup for [items] by index. */
internal class FolderBrowserListKeyAdapter(
    private val key: (LocalEntry) -> Any,
    private val items: List<LocalEntry>
) : (Int) -> Any {
    /**
     * The index must lie within [items]; otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
