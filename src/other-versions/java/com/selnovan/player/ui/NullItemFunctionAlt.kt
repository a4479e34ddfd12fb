/*
 * Function that ignores its argument and always returns null.
 */
package com.selnovan.player.ui

private object NullItemFunctionAlt : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
