package com.selnovan.engine

import kotlinx.serialization.Serializable

// Internet Archive Engine — Supports Audio & Video
@Serializable
data class ArchiveItem(
    val id: String,
    val title: String,
    val year: String = "",
    val mediatype: String = "movies", // "movies" means video; anything else is treated as audio
    val creator: String = ""
) {
    /**
     * Both are recomputed on each read; with no backing field, kotlinx serialization skips them.
     */
    val isAudio: Boolean get() = mediatype != "movies"
    val coverUrl: String get() = "https://archive.org/services/img/$id"
}
