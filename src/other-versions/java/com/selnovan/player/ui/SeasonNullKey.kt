/*
 * A function that ignores its argument and always returns null.
 */
package com.selnovan.player.ui

private object SeasonNullKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") ignored: Any?): Any? = null
}
