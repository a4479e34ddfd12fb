/*
 * Holds one option's id and label, with a note that defaults to null.
 */
package com.selnovan.player.ui

data class Choice(val id: String, val label: String, val note: String? = null)
