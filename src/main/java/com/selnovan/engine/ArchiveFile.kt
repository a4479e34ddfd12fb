package com.selnovan.engine

// A single playable file inside an Archive item
data class ArchiveFile(
    val name: String,
    val title: String,
    val url: String,
    val durationSecs: Long,
    val isVideo: Boolean
)
