/*
 * Gives the content type of the category at an index, which may be null.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodCategory

class VodCategoryTypeAt(
    private val contentType: (VodCategory) -> Any?,
    private val items: List<VodCategory>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
