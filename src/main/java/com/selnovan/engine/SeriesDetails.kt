package com.selnovan.engine

// ─── Series detail ──────────────────────────────────

data class SeriesDetails(
    val title: String,
    val plot: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val releaseDate: String?,
    val rating: Double?,
    val posterUrl: String?,
    val backdrops: List<String>,
    val seasons: List<Season>
) { val allEpisodes: List<Episode> get() = seasons.flatMap { it.episodes } }
