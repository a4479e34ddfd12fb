/*
 * A function that ignores its argument and always returns null.
 */
package com.selnovan.player.ui

object FeedEpisodeNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
