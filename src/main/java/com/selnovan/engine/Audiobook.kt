package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, title and rssUrl; any other missing field takes its default.
 */
@Serializable
data class Audiobook(
    val id: String,
    val title: String,
    val author: String = "",
    val language: String = "",
    val durationSecs: Long = 0,
    val description: String = "",
    val rssUrl: String,
    val coverUrl: String? = null,
) {
    /** Exposes this book as a [Podcast] backed by its RSS feed. */
    fun asFeed(): Podcast = Podcast(id, title, author, coverUrl, rssUrl)
}
