/*
 * Turns a key function over category pairs into one over list positions, reading the pair from
 * items at each index.
 */
package com.selnovan.player.ui

class CategoryItemKey(
    private val key: (Pair<String, Int?>) -> Any,
    private val items: List<Pair<String, Int?>>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return this.key.invoke(this.items[index])
    }
}
