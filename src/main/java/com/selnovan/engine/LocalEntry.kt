package com.selnovan.engine

/** One node. A folder to open, or media to play. */
data class LocalEntry(
    val id: String,
    val title: String,
    val isFolder: Boolean,
    val url: String? = null,
    val mime: String? = null,
    val sizeBytes: Long? = null,
    val durationSecs: Int? = null,
    val thumbUrl: String? = null,
    val media: String = "other",
    val childCount: Int? = null,
)
