package com.selnovan.engine

import java.util.Calendar

object VodTrending {
    private val qualityWords =
        Regex("(?i)\\b(4k|uhd|fhd|hd|sd|2160p|1080p|720p|hdr|dv|remux|bluray|web-?dl|hevc|x26[45])\\b")

    /**
     * Picks the candidate that matches [entry].
     *
     * Match precedence:
     *  1. Poster filename of a TMDB poster.
     *  2. Normalized title + ±1 year when the poster didn't match.
     *  3. Normalized title alone, when it names a single candidate.
     */
    private fun pick(entry: TrendEntry, titles: List<String>, candidates: List<VodItem>): VodItem? {
        val trendPoster = entry.poster?.takeIf { it.isNotBlank() }?.let {
            it.substringAfterLast('/')
        }
        candidates.firstOrNull { item ->
            trendPoster != null && item.posterUrl?.let {
                // Only the library item's URL must be a TMDB poster. The entry's poster is
                // compared by filename alone.
                it.contains("tmdb.org") && it.substringAfterLast('/') == trendPoster
            } == true
        }?.let { return it }
        val sameTitle = candidates.filter { normTitle(it.title) in titles }
        entry.year?.let { y ->
            sameTitle.firstOrNull { (it.year ?: 0) in (y - 1)..(y + 1) }?.let { return it }
        }
        // Returns null when the title names no candidate or several.
        return sameTitle.singleOrNull()
    }

    /** The rating when it lies within 1.0..9.4, used for popularity scoring. */
    private fun rating(item: VodItem): Double? {
        val value = item.rating ?: return null
        // Ratings outside 1.0..9.4, such as 9.8 or 0, are treated as absent and score 0.
        return value.takeIf { it in 1.0..9.4 }
    }

    /** Age in days since the item was added; 365 when unknown. */
    private fun daysOld(nowSec: Long, item: VodItem): Double {
        val added = item.addedSec?.takeIf { it > 0 }
        // An add time in the future clamps to 0 days. Example: added 3 days ago gives 3.0.
        return if (added != null) ((nowSec - added) / 86_400.0).coerceAtLeast(0.0) else 365.0
    }

    /** Rating plus up to 3 points for items added within 60 days plus a bonus for recent release years. */
    private fun score(thisYear: Int, nowSec: Long, item: VodItem): Double {
        val days = daysOld(nowSec, item)
        // Example: 15 days old gives (45 / 60) * 3 = 2.25. From 60 days on this is 0.
        val recency = ((60.0 - minOf(days, 60.0)) / 60.0) * 3.0
        val y = item.year ?: 0
        val yearBonus = when (y) {
            thisYear -> 1.5
            thisYear - 1 -> 0.7
            else -> 0.0
        }
        val rating = rating(item) ?: 0.0
        // Example: rating 7.0, 15 days old, released this year gives 7.0 + 2.25 + 1.5 = 10.75.
        return rating + recency + yearBonus
    }

    /** Stable identity for dedup, independent of the stream id. */
    fun dupKey(item: VodItem): String = "${normTitle(item.title)}|${item.year ?: 0}"

    /**
     * Matches trending [entries] against [items] by TMDB poster filename, then by normalized
     * title + ±1 year, then by a title that names a single item. Returns at most [limit]
     * distinct items in trending order.
     */
    fun matchTrending(
        entries: List<TrendEntry>,
        items: List<VodItem>,
        limit: Int = 10,
    ): List<VodItem> {
        val byFile = HashMap<String, VodItem>()
        val titleYear = HashMap<String, VodItem>()
        val titleOnly = HashMap<String, MutableList<VodItem>>()
        for (item in items) {
            item.posterUrl?.let { url ->
                if (url.contains("tmdb.org")) byFile.putIfAbsent(url.substringAfterLast('/'), item)
            }
            val key = normTitle(item.title)
            // A blank normalized title skips only the title maps. The poster map was already
            // filled above.
            if (key.isEmpty()) continue
            val withYear = "$key|${item.year ?: 0}"
            titleYear.putIfAbsent(withYear, item)
            titleOnly.getOrPut(key) { mutableListOf() }.add(item)
        }
        val out = LinkedHashMap<String, VodItem>()
        for (entry in entries) {
            val poster = entry.poster?.takeIf { it.isNotBlank() }?.substringAfterLast('/')
            var hit = poster?.let { byFile[it] }
            if (hit == null) {
                val titles = listOf(entry.title, entry.originalTitle)
                    .mapNotNull { normTitle(it).takeIf { t -> t.isNotEmpty() } }.distinct()
                for (key in titles) {
                    entry.year?.let { y ->
                        for (candidateYear in intArrayOf(y, y - 1, y + 1)) {
                            hit = titleYear["$key|$candidateYear"]
                            if (hit != null) break
                        }
                    }
                    if (hit != null) break
                    // A bare title match is used only when exactly one item in the whole library
                    // has that key.
                    hit = titleOnly[key]?.singleOrNull()
                    if (hit != null) break
                }
            }
            // Keyed by provider and id, so a repeat hit keeps its first trending position.
            hit?.let { out.putIfAbsent(it.providerId + ":" + it.id, it) }
            if (out.size >= limit) break
        }
        return out.values.toList()
    }

    /**
     * Streaming matcher over the first 500 trending [entries]. Every 20 entries it hands the
     * current matches to [onPartial] once at least 5 are known. Items in the profile's
     * (language-filtered) categories are preferred; at most [limit] items are returned, or an
     * empty list when fewer than 5 matched.
     *
     * Match precedence per entry (first wins, in order):
     *  1. TMDB poster filename
     *  2. normalized title + ±1 year
     *  3. normalized title alone, when it names a single item
     */
    fun matchedList(
        kind: VodKind,
        profile: Profile,
        categories: List<VodCategory>,
        langCodes: Set<String>,
        index: VodSearchIndex,
        entries: List<TrendEntry>,
        limit: Int = 150,
        onPartial: ((List<VodItem>) -> Unit)? = null,
    ): List<VodItem> {
        val eligible = VodNames.groups(categories.filter { allowsVodCategory(profile, it) })
        val filtered = if (langCodes.isNotEmpty()) {
            val m = eligible.filter { group ->
                val langKey = vodLangKey(kind, group.key.takeIf { it != "-" })
                langKey in profile.vodFavLangs ||
                        ContentLanguages.matchesCode(langCodes, group.key) ||
                        ContentLanguages.matchesName(langCodes, group.title)
            }
            // An empty language match falls back to every allowed group rather than returning
            // nothing.
            if (m.isNotEmpty()) m else eligible
        } else eligible
        val eligibleKeys = filtered.flatMap { it.categories }
            .map { "${it.providerId}:${it.id}" }
            .toSet()

        val seenStrict = LinkedHashMap<String, VodItem>()
        val seenRelaxed = LinkedHashMap<String, VodItem>()
        // Partial results come from the strict (same category) bucket once it reaches the
        // floor, otherwise from the relaxed bucket.
        val emitEveryN = 20
        var emitCount = 0
        for (entry in entries.take(500)) {
            // Stops only when the strict bucket is full. The relaxed bucket may still be short.
            if (seenStrict.size >= limit) break
            if (onPartial != null) {
                emitCount++
                if (emitCount >= emitEveryN) {
                    val pool = if (seenStrict.size >= MIN_USABLE_RESULTS) seenStrict else seenRelaxed
                    if (pool.size >= MIN_USABLE_RESULTS) {
                        onPartial(pool.values.take(limit).toList())
                    }
                    emitCount = 0
                    // Blocks the calling thread for 15 ms at every check, whether or not anything
                    // was emitted.
                    Thread.sleep(15)
                }
            }

            val titles = listOf(entry.title, entry.originalTitle)
                .filter { it.isNotBlank() }
                .distinct()
            val cleanedTitles = titles.map { normTitle(it) }
                .filter { it.isNotEmpty() }
                .distinct()
            // The first title variant that yields any search results wins.
            var visible = emptyList<VodItem>()
            for (title in titles) {
                visible = index.search(title, 25) { allowsVodItem(profile, it) && !it.posterUrl.isNullOrBlank() }
                if (visible.isNotEmpty()) break
            }
            if (visible.isEmpty()) continue
            val strictHit = pick(entry, cleanedTitles, visible.filter {
                "${it.providerId}:${it.categoryId}" in eligibleKeys
            })
            if (strictHit != null) {
                seenStrict.putIfAbsent("${strictHit.providerId}:${strictHit.id}", strictHit)
                // A strict hit is stored in both buckets. If the relaxed bucket already held it,
                // the relaxed pick is skipped; otherwise the relaxed pick still runs and may add a
                // different item for the same entry.
                if (seenRelaxed.putIfAbsent("${strictHit.providerId}:${strictHit.id}", strictHit) != null) continue
            }
            val relaxedPick = pick(entry, cleanedTitles, visible)
            if (relaxedPick != null) {
                seenRelaxed.putIfAbsent(
                    "${relaxedPick.providerId}:${relaxedPick.id}",
                    relaxedPick,
                )
            }
        }
        // The strict bucket wins only once it holds at least 5 items.
        val pool = if (seenStrict.size >= MIN_USABLE_RESULTS) seenStrict else seenRelaxed
        return if (pool.size >= MIN_USABLE_RESULTS) pool.values.take(limit).toList() else emptyList()
    }

    /**
     * Quality tags are stripped before lowercasing, and the regex ignores case. Example:
     * "The.Matrix.1080p" becomes "the matrix". Release-year digits are kept.
     */
    fun normTitle(raw: String): String =
        raw.replace(qualityWords, " ").lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /**
     * Returns a ranked list of Top 10 titles for the given [kind] and profile.
     *
     * Algorithm:
     * 1. Respect the profile's category/item rules and require a poster.
     * 2. Primary: match TMDB trending entries against the library via poster-file or
     *    title+year, widening to all allowed categories when fewer than 5 match.
     * 3. Fallback: if primary yields fewer than 5 results, build the list from the library
     *    using recency/rating/year scoring.
     * 4. The fallback is deduplicated by (title, year).
     */
    fun top10(
        kind: VodKind,
        profile: Profile,
        categories: List<VodCategory>,
        langCodes: Set<String>,
        index: VodSearchIndex,
        nowSec: Long = System.currentTimeMillis() / 1000L,
        thisYear: Int = Calendar.getInstance().get(Calendar.YEAR),
        trending: List<TrendEntry>? = null,
    ): List<VodItem> {
        val eligible = VodNames.groups(categories.filter { allowsVodCategory(profile, it) })
        val filtered = if (langCodes.isNotEmpty()) {
            val m = eligible.filter { group ->
                val langKey = vodLangKey(kind, group.key.takeIf { it != "-" })
                langKey in profile.vodFavLangs ||
                        ContentLanguages.matchesCode(langCodes, group.key) ||
                        ContentLanguages.matchesName(langCodes, group.title)
            }
            if (m.isNotEmpty()) m else eligible
        } else eligible
        val candidates = index.inCategories(filtered.flatMap { it.categories }.map { "${it.providerId}:${it.id}" }.toSet())
            .filter { allowsVodItem(profile, it) && !it.posterUrl.isNullOrBlank() }

        // Primary: TMDB trending match.
        val tmdbResult = if (!trending.isNullOrEmpty()) {
            val res = matchTrending(trending, candidates)
            if (res.size >= MIN_USABLE_RESULTS) res else {
                // Widen candidate pool to all allowed categories when the language group is thin.
                val wideCandidates = index.inCategories(
                    categories.filter { allowsVodCategory(profile, it) }
                        .map { "${it.providerId}:${it.id}" }.toSet()
                ).filter { allowsVodItem(profile, it) && !it.posterUrl.isNullOrBlank() }
                matchTrending(trending, wideCandidates)
            }
        } else emptyList()

        // When the widened match is still short, the fallback below scores only the
        // language-filtered candidates.
        if (tmdbResult.size >= MIN_USABLE_RESULTS) return tmdbResult

        // Fallback: weighted recency/rating/year scoring from the local index.
        val recent = candidates.filter {
            // An unknown added date counts as 365 days old, so items without one always pass this
            // filter.
            daysOld(nowSec, it) <= 365.0 || (it.year ?: 0) >= thisYear - 1
        }
        // Titles rated at or above the floor rank first by score; the rest follow by recency.
        val fallback = recent.filter { (rating(it) ?: 0.0) >= RATING_FLOOR }.sortedByDescending { score(thisYear, nowSec, it) } +
            recent.filter { (rating(it) ?: 0.0) < RATING_FLOOR }.sortedBy { daysOld(nowSec, it) }
        // distinctBy keeps the first, highest-ranked copy of each title and year.
        return fallback
            .distinctBy { dupKey(it) }
            .take(10)
    }

    private const val RATING_FLOOR = 5.5

    /** Minimum trending matches before we fall back to the scored list. */
    private const val MIN_USABLE_RESULTS = 5
}
