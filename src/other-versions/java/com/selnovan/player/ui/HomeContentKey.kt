/*
 * Turns a list index into a key by applying the key function to items[index].
 */
package com.selnovan.player.ui

import com.selnovan.engine.WatchProgress

private class HomeContentKey(private val key: (WatchProgress) -> Any, private val items: List<WatchProgress>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
