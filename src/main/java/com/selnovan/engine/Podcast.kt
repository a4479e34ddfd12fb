package com.selnovan.engine

import kotlinx.serialization.Serializable

// ── Podcast ───────────────────────────────────────────────────────────────────

@Serializable
data class Podcast(
    val id: String,
    val title: String,
    val author: String = "",
    val artworkUrl: String? = null,
    val feedUrl: String,
)
