package com.selnovan.player.ui

import com.selnovan.engine.LocalEntry

/** Content type lookup for [items] by index. */
internal class FolderBrowserGridTypeAdapter(
    private val contentType: (LocalEntry) -> Any?,
    private val items: List<LocalEntry>
) : (Int) -> Any? {
    /**
     * The index must lie within [items]; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
