package com.selnovan.player.ui

import com.selnovan.engine.SortedChannel

/**
 * A titled set of channels; starred defaults to false, the optional fields to null or an empty
 * list.
 */
data class Group(
    val key: String,
    val title: String,
    val tag: String?,
    val channels: List<SortedChannel>,
    val kind: GroupKind,
    val starred: Boolean = false,
    /** El código de país, si lo hay. */
    val countryCode: String? = null,
    /** Las claves de categoría que agrupa. */
    val categoryKeys: List<String> = emptyList(),
    /** La bandera del país, si la hay. */
    val flag: String? = null,
)
