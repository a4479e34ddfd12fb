package com.selnovan.engine

import java.text.Normalizer
import java.util.Locale

/**
 * In-memory full-text index over sorted channels.
 *
 * Each channel's fields are normalized once at build time, so queries never
 * re-run the cleanup on the indexed text. A search is a linear scan over all
 * channels.
 */
class SearchIndex(private val channels: List<SortedChannel>) {

    private val names = Array(channels.size) { normalize(channels[it].name) }
    private val everything = Array(channels.size) { i ->
        val ch = channels[i]
        "${names[i]} ${normalize(ch.categoryName)} ${normalize(ch.country?.name ?: "")} ${ch.tags.joinToString(" ") { it.lowercase() }}"
    }
    // Words of each channel's own quality tag.
    private val qualitySets = Array(channels.size) { qualityWords(channels[it].quality) }

    /**
     * @return at most [limit] channels matching ALL query terms (AND across words,
     *         substring per term), ranked: names starting with the non-quality query
     *         words first, then names containing every word, then everything else.
     *         Ties go to the shorter name, then to the earlier channel.
     */
    fun search(query: String, limit: Int = 300): List<SortedChannel> {
        val q = normalize(query)
        if (q.length < MIN_QUERY) return emptyList()
        val terms = q.split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        // Quality words filter on the channel's quality tag instead of being
        // matched as text.
        val qualityTerms = terms.filter { it in QUALITY_WORDS }
        val words = terms.filter { it !in QUALITY_WORDS }
        val anchor = words.joinToString(" ") // must match as a contiguous phrase to rank 0

        val ranked = ArrayList<Pair<Int, Int>>() // (rank, index)
        for (i in names.indices) {
            if (qualityTerms.any { it !in qualitySets[i] }) continue
            if (words.any { it !in everything[i] }) continue
            val n = names[i]
            val rank = when {
                words.isEmpty()    -> 3 // pure quality query: no name tokens to anchor on
                n.startsWith(anchor) -> 0
                else -> {
                    val tokens = n.split(' ')
                    val wordStart = tokens.any { it.startsWith(words.first()) }
                    val wordsInName = words.all { it in n }
                    when {
                        wordStart && wordsInName -> 1 // first word starts a name token
                        wordsInName              -> 2 // only via substring
                        else                     -> 3 // matched via category, country or tags only
                    }
                }
            }
            ranked.add(rank to i)
        }
        return ranked.asSequence()
            .sortedWith(compareBy({ it.first }, { names[it.second].length }, { it.second }))
            .take(limit)
            .map { channels[it.second] }
            .toList()
    }

    companion object {
        /** Queries shorter than this return nothing. */
        const val MIN_QUERY = 2

        private val QUALITY_WORDS = setOf("4k", "8k", "uhd", "fhd", "hd", "sd", "720", "1080")

        private fun qualityWords(q: Quality?): Set<String> = when (q) {
            Quality.UHD -> setOf("4k", "8k", "uhd")
            Quality.FHD -> setOf("fhd", "hd", "1080")
            Quality.HD  -> setOf("hd", "720")
            Quality.SD  -> setOf("sd")
            null        -> emptySet()
        }

        private val notAlnum = Regex("[^\\p{L}\\p{N}]+")
        private val marks = Regex("\\p{M}+")

        /**
         * Decomposes the text, removes combining marks, lowercases it, replaces
         * separator runs with a space and trims. Used on both the indexed fields
         * and the query so both normalize the same way.
         */
        fun normalize(text: String): String {
            var s = Normalizer.normalize(text, Normalizer.Form.NFD)
            s = marks.replace(s, "")
            s = s.lowercase()
            s = notAlnum.replace(s, " ")
            return s.trim()
        }
    }
}
