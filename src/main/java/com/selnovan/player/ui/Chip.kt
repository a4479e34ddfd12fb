/*
 * Holds one chip's name, its item count and the keys it stands for.
 */
package com.selnovan.player.ui

data class Chip(val name: String, val count: Int, val keys: List<String>)
