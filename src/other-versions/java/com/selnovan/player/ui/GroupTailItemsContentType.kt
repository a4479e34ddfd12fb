/*
 * Looks up items[i] and returns contentType of it as that row's content type.
 */
package com.selnovan.player.ui

internal class GroupTailItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int) = contentType(items[i])
}
