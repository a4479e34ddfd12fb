/*
 * Gives the key of the list item at an index passed as a Number.
 */
package com.selnovan.player.ui

private class ItemKeyAtAlt(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    operator fun invoke(index: Int): Any? = key(items[index])
}
