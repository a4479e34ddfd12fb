/*
 * Key function that ignores its argument; every call returns null.
 */
package com.selnovan.player.ui

private object HomeContentDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
