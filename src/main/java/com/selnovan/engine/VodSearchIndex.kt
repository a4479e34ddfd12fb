package com.selnovan.engine

/**
 * VodSearchIndex — lightweight index over a list of VOD items for local search.
 * Normalizes titles with SearchIndex.normalize, scores by title prefix > token prefix > contains,
 * then ranks by rating and title length. No I/O.
 */
class VodSearchIndex(val items: List<VodItem>) {

    // Titles are normalized once at index build instead of on every query.
    private val titles: Array<String> = Array(items.size) { SearchIndex.normalize(items[it].title) }

    /** Returns up to [limit] matching items for [query], best-first. Returns emptyList() for queries <2 chars. */
    fun search(
        query: String,
        limit: Int = 60,
        allow: (VodItem) -> Boolean = { true },
    ): List<VodItem> {
        val q = SearchIndex.normalize(query)
        if (q.length < SearchIndex.MIN_QUERY) return emptyList()
        // Tokenize query; each token must match (AND semantics)
        val tokens = q.split(' ').filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        val scored = ArrayList<Pair<Int, Int>>() // score, itemIndex
        for (idx in titles.indices) {
            val t = titles[idx]
            val yearStr = items[idx].year?.toString()
            // Per-token match (title OR year)
            val allTokensMatch = tokens.all { tok ->
                t.contains(tok) || (yearStr != null && yearStr == tok)
            }
            if (!allTokensMatch) continue
            // Score: prefix whole query=0, a title token starts with the first query token=1, otherwise=2
            val score = when {
                t.startsWith(q) -> 0
                t.split(' ').any { it.startsWith(tokens.first()) } -> 1
                else -> 2
            }
            scored.add(score to idx)
        }
        // Order: score, then rating descending, then title length (shorter titles first)
        val sorted = scored.sortedWith(
            compareBy<Pair<Int, Int>>(
                { it.first },
                { -(items[it.second].rating?.toInt() ?: 0) },
                { titles[it.second].length },
            )
        )
        // Dedupe by normalized title and year, keeping only items accepted by allow
        val out = ArrayList<VodItem>()
        val seen = HashSet<String>()
        for ((_, idx) in sorted) {
            val item = items[idx]
            if (allow(item)) {
                // same normalized title already present with same year → skip duplicate
                val key = "${titles[idx]}|${item.year ?: 0}"
                if (seen.add(key)) out.add(item)
            }
            if (out.size >= limit) break
        }
        return out
    }

    /** The items filed under any of the categories [keys] (`"providerId:categoryId"`). */
    fun inCategories(keys: Set<String>): List<VodItem> = items.filter { "${it.providerId}:${it.categoryId}" in keys }
}
