/*
 * Lists the live-TV grouping modes, each with the label shown for it.
 */
package com.selnovan.player

enum class GroupMode(val label: String) { FAVORITES("Favorites"), COUNTRY("Countries"), TYPE("Types") }
