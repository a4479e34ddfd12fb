/*
 * Holds one episode's id, season and number, title, ext and optional nullable details.
 */
package com.selnovan.engine

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val ext: String,
    val durationSecs: Int?,
    val plot: String?,
    val imageUrl: String?,
    val airDate: String?,
)
