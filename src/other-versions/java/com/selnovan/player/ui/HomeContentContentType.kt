/*
 * Maps a list index to a content type by applying the given function to items[index].
 */
package com.selnovan.player.ui

import com.selnovan.engine.WatchProgress

private class HomeContentContentType(private val contentType: (WatchProgress) -> Any?, private val items: List<WatchProgress>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
