/*
 * Gives the content type, possibly null, of the group at an index.
 */
package com.selnovan.player.ui

import com.selnovan.engine.VodGroup

class VodGroupTypeAt(
    private val contentType: (VodGroup) -> Any?,
    private val items: List<VodGroup>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
