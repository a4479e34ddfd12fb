/*
 * Key function whose result is null for any input, including null.
 */
package com.selnovan.player.ui

internal object GroupTailItemsKeyDefault : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}
