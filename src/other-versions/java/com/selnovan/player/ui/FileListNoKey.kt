/*
 * A key function that returns null for every argument.
 */
package com.selnovan.player.ui

object FileListNoKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
