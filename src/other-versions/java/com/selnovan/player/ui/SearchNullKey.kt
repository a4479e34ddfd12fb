/*
 * Returns null for every input, so all items get the same value.
 */
package com.selnovan.player.ui

object SearchNullKey : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
