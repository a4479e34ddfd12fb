/*
 * Describes one episode; omitted duration, dates and notes default to zero or empty.
 */
package com.selnovan.engine

data class PodcastEpisode(
    val id: String,
    val title: String,
    val url: String,
    val durationSecs: Long = 0L,
    val published: String = "",
    val notes: String = "",
    val publishedMs: Long = 0L,
)
