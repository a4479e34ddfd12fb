/*
 * Pairs an address with a name; equality compares both fields.
 */
package com.selnovan.engine

data class FoundHost(val address: String, val name: String)
