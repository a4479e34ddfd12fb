/*
 * Immutable value pairing a group key and label with a count.
 */
package com.selnovan.engine

data class RadioGroup(val key: String, val label: String, val count: Int)
