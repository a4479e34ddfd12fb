package com.selnovan.player.ui

import com.selnovan.engine.VodItem

/** Content type of the grid item at [index]. */
class VodBrowserItemType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; callers pass only grid indices.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
