package com.selnovan.player.ui

/** A menu's title, optional subtitle and labelled actions. */
data class MenuSpec(
    val title: String,
    val subtitle: String?,
    val actions: List<Pair<String, () -> Unit>>,
)
