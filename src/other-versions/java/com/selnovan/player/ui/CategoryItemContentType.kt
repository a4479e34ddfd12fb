/*
 * Turns a content-type function over category pairs into one over list positions by reading the
 * pair at that index in items.
 */
package com.selnovan.player.ui

class CategoryItemContentType(
    private val contentType: (Pair<String, Int?>) -> Any?,
    private val items: List<Pair<String, Int?>>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
