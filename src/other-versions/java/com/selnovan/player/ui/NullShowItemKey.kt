/*
 * Returns null whatever show or value it receives.
 */
package com.selnovan.player.ui

object NullShowItemKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
