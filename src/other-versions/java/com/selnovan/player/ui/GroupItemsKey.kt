/*
 * Maps index i to key(items[i]); an out-of-range index throws IndexOutOfBoundsException.
 */
package com.selnovan.player.ui

internal class GroupItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int) = key(items[i])
}
