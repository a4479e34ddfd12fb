/*
 * Tests the channel and VOD search indexes. Channels go through CatalogSorter first, so searches
 * see cleaned names and parsed quality. The movies come from VodParsers, so titles and years are
 * already split.
 */
package com.selnovan.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest {
    private val channels = CatalogSorter().sort(RawCatalog(emptyList(),
        listOf("Sky Sports 1 FHD", "BBC One HD", "Télé Café", "Skyline SD", "Disk Channel").map {
            RawChannel("p", it, it, null, null, null, null, false, false, null)
        })).channels
    private val index = SearchIndex(channels)
    private val movies = VodParsers.parseMovies("p", """[{"stream_id":"1","name":"Star Wars (1977)","category_id":"3"},
        {"stream_id":"2","name":"Star Trek (2009)","category_id":"4"},{"stream_id":"3","name":"Wars of Stars (1977)"}]""".byteInputStream())
    private val vod = VodSearchIndex(movies)

    /**
     * "sk" finds both names that start with Sky ahead of "Disk Channel", where it only appears
     * inside a word.
     */
    @Test fun twoLettersFindByNamePrefixFirst() =
        assertEquals(listOf("Skyline", "Sky Sports 1", "Disk Channel"), index.search("sk").map { it.name })

    /**
     * "hd" acts as a quality filter: FHD passes it, "Skyline SD" does not, and "BBC One HD" fails
     * the "sky" word.
     */
    @Test fun qualityWordsFilterByQuality() =
        assertEquals(listOf("Sky Sports 1"), index.search("sky hd").map { it.name })

    @Test fun accentsAndCaseFold() =
        assertEquals(listOf("Télé Café"), index.search("TELE cafe").map { it.name })

    @Test fun vodSearchAndsTokensWithYear() {
        // Every word must match. "star" matches "Stars" as a prefix, and 2009 matches Star Trek's
        // year.
        assertEquals(listOf("Star Wars", "Wars of Stars"), vod.search("star wars").map { it.title })
        assertEquals(listOf("Star Trek"), vod.search("star 2009").map { it.title })
    }

    /**
     * Category keys are provider:id, so "q:3" does not pick up Star Wars from provider p.
     */
    @Test fun vodInCategories() =
        assertEquals(listOf("Star Trek"), vod.inCategories(setOf("p:4", "q:3")).map { it.title })
}
