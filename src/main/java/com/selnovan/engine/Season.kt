/*
 * Groups one season's number and name with its episodes, which SeriesDetails flattens into
 * allEpisodes.
 */
package com.selnovan.engine

data class Season(val number: Int, val name: String, val episodes: List<Episode>)
