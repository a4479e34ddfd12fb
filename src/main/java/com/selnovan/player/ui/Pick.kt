package com.selnovan.player.ui

/** A choice to make: the options, the currently selected id, and what to do when one is picked. */
class Pick(
    val key: String,
    val title: String,
    val choices: List<Choice>,
    val selectedId: String,
    val subtitle: String? = null,
    val onPick: (String) -> Unit,
)
