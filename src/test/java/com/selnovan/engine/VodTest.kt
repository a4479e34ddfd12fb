/*
 * Tests the VOD parsers and name recovery. Movie lists drop entries without an id and split
 * language, title and year out of the raw name. Series lists take the year from release_date, and
 * movie details turn string numbers into numbers, with a zero rating becoming null. Series details
 * name seasons and order episodes. VodNames.item recovers title, year and language from several
 * name layouts.
 */
package com.selnovan.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VodTest {
    @Test fun moviesParseWithCleanNames() {
        // The second entry has no stream_id and must be dropped, so single() sees one movie.
        val json = """[{"stream_id":"7","name":"EN - The Matrix (1999)","rating":"8.1","category_id":"3",
            "container_extension":"mkv","is_adult":"0"},{"name":"no id"}]"""
        val m = VodParsers.parseMovies("p", json.byteInputStream()).single()
        assertEquals(listOf("7", "The Matrix", 1999, "EN", 8.1, "3", "mkv"),
            listOf(m.id, m.title, m.year, m.lang, m.rating, m.categoryId, m.ext))
        // The key joins provider, kind and id.
        assertEquals("p:movie:7", m.key)
    }

    @Test fun seriesListTakesYearFromReleaseDate() {
        val json = """[{"series_id":"9","name":"Dark","release_date":"2017-12-01","cover":"c.jpg"}]"""
        val s = VodParsers.parseSeriesList("p", json.byteInputStream()).single()
        assertEquals(listOf(VodKind.SERIES, "Dark", 2017, "c.jpg"), listOf(s.kind, s.title, s.year, s.posterUrl))
    }

    @Test fun movieDetailsParse() {
        // "5400.0" becomes the whole number 5400, a single backdrop_path becomes a one-item list,
        // and a rating of "0" is read as no rating.
        val json = """{"info":{"plot":"P","duration_secs":"5400.0","rating":"0","backdrop_path":"b.jpg",
            "video":{"width":1920,"height":1080},"audio":{"channels":6}}}"""
        val d = VodParsers.parseMovieDetails(json.byteInputStream())
        assertEquals(listOf("P", 5400, listOf("b.jpg"), 1920, 6), listOf(d.plot, d.durationSecs, d.backdrops, d.width, d.audioChannels))
        assertNull(d.rating)
    }

    @Test fun seriesDetailsGroupSeasonsAndOrderEpisodes() {
        val json = """{"info":{"name":"EN - Dark (2017)"},"seasons":[{"season_number":2,"name":"Zwei"}],
            "episodes":{"2":[{"id":"21","season":2,"episode_num":2,"title":"S02E02 - B"},
            {"id":"20","season":2,"episode_num":1,"title":"S02E01 - A"}],"1":[{"id":"10","episode_num":1}]}}"""
        // Season 1 is missing from the seasons list, so it gets the name "Season 1". Episodes sort
        // by season and then episode number. "S02E01 - A" is cut to "A", and an untitled episode
        // becomes "Episode 1".
        val d = VodParsers.parseSeriesDetails("x", json.byteInputStream())
        assertEquals("Dark", d.title)
        assertEquals(listOf("Season 1", "Zwei"), d.seasons.map { it.name })
        assertEquals(listOf("Episode 1", "A", "B"), d.allEpisodes.map { it.title })
    }

    @Test fun itemNamesRecoverTitleYearLang() {
        // The language may be a leading "| FR |" or "(EN)", and the year may sit in parentheses or
        // after a dash. Tags like [4K] or (HD) are removed, and a leading number such as 2001 is
        // not taken as a year.
        assertEquals(VodNames.ItemName("Amélie", 2001, "FR"), VodNames.item("| FR | Amélie (2001) [4K]"))
        assertEquals(VodNames.ItemName("Heat", 1995, "EN"), VodNames.item("Heat (EN) - 1995"))
        assertEquals(VodNames.ItemName("2001: A Space Odyssey", null, null), VodNames.item("2001: A Space Odyssey"))
        assertEquals(VodNames.ItemName("Dune", 2021, null), VodNames.item("Dune (2021) (HD)"))
    }
}
