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
) {
    val allEpisodes: List<Episode> get() = seasons.flatMap { it.episodes }

    // First episode after the given one, ordered by season and number; specials (season 0) only count from season 0.
    fun episodeAfter(season: Int, number: Int): Episode? =
        allEpisodes.filter { it.season > 0 || season == 0 }
            .sortedWith(compareBy({ it.season }, { it.number }))
            .firstOrNull { it.season > season || (it.season == season && it.number > number) }
}
