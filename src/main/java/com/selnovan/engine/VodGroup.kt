/*
 * Bundles a key and a title with a list of VodCategory values.
 */
package com.selnovan.engine

data class VodGroup(val key: String, val title: String, val categories: List<VodCategory>)
