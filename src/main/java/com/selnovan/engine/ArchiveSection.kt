package com.selnovan.engine

/** A named archive section backed by a search query; [audio] marks audio sections. */
data class ArchiveSection(
    val key: String,
    val label: String,
    val note: String,
    val query: String,
    val audio: Boolean,
)
