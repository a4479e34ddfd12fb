/*
 * Uppercases NFKC-normalized text into letter/digit tokens and maps it to a content type by
 * scanning ordered keyword rules, where the first matching rule wins. Separate regex checks flag
 * placeholder rows and event-like titles, and all patterns are built once in this stateless
 * object.
 */
package com.selnovan.engine

import java.text.Normalizer
import java.util.Locale

object Classifier {

    private val splitter = Regex("[^\\p{L}\\p{N}]+")

    /** Same tokenizer the classifier uses. */
    fun upperTokens(text: String): List<String> = tokens(text)
    private fun tokens(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .uppercase(Locale.ROOT)
            .split(splitter)
            .filter { it.isNotEmpty() }

    private val datePattern = Regex("\\b\\d{4}-\\d{2}-\\d{2}\\b")
    private val timePattern = Regex("\\b\\d{1,2}:\\d{2}\\b")
    private val versus = Regex("(?i)\\b(vs\\.?|v)\\b")

    /** Ordered rules — first match wins. Matched on whole tokens. */
    private val rules: List<Pair<ContentType, List<String>>> = listOf(
        ContentType.ADULT to listOf("XXX", "ADULT", "ADULTS", "PORN", "EROTIC", "PLAYBOY", "HUSTLER", "BRAZZERS"),
        ContentType.EVENT to listOf("PPV", "PAY PER VIEW", "LIVE EVENT", "LIVE EVENTS", "EVENT", "EVENTS"),
        ContentType.KIDS to listOf("KIDS", "KID", "CARTOON", "CARTOONS", "CHILDREN", "CHILD", "JUNIOR", "BABY", "TOONS", "NICKELODEON", "CBEEBIES", "CBBC"),
        ContentType.NEWS to listOf("NEWS", "CNN", "CNBC", "MSNBC", "BLOOMBERG", "EURONEWS", "JAZEERA", "WEATHER", "HEADLINES"),
        ContentType.SPORTS to listOf("SPORT", "SPORTS", "SOCCER", "FOOTBALL", "BEIN", "DAZN", "ESPN", "EUROSPORT", "NBA", "NFL",
            "NHL", "MLB", "UFC", "WWE", "F1", "FORMULA", "LIGA", "BUNDESLIGA", "TSN", "SPORTSNET", "SUPERSPORT", "GOLF",
            "TENNIS", "CRICKET", "RACING", "MOTOGP", "BOXING", "FIGHT"),
        ContentType.MOVIES to listOf("MOVIE", "MOVIES", "CINEMA", "FILM", "FILMS", "HBO", "CINEMAX", "PELICULAS"),
        ContentType.MUSIC to listOf("MUSIC", "MTV", "RADIO", "HITS", "VEVO", "KARAOKE"),
        ContentType.SERIES to listOf("SERIES", "SHOWS", "TVSHOWS", "SOAPS", "NOVELAS"),
        ContentType.DOCUMENTARY to listOf("DOCUMENTARY", "DOCUMENTARIES", "DISCOVERY", "NATGEO", "HISTORY"),
        ContentType.RELIGIOUS to listOf("RELIGION", "RELIGIOUS", "QURAN", "CHURCH", "GOSPEL", "ISLAMIC", "CHRISTIAN"),
        ContentType.KIDS to listOf("DISNEY", "NICK", "BOOMERANG", "CARTOON NETWORK"),
    )

    // ── Placeholder detection ──────

    private val placeholderWords = Regex("(?i)\\bNO EVENT\\b|\\bNO STREAM|\\bNOT AVAILABLE\\b|\\bOFFLINE\\b")
    /**
     * Matches a run of three or more #, *, = or _ (four or more dashes) at the start or end, with
     * at most three other symbols or spaces beside it, e.g. "=== UK ===".
     */
    private val dividerRow = Regex("^\\W{0,3}(#{3,}|\\*{3,}|={3,}|-{4,}|_{3,})|(#{3,}|\\*{3,}|={3,}|-{4,}|_{3,})\\W{0,3}$")
    private val endedPrefixes = setOf("END", "ENDED")

    /** True for placeholder names: ended prefixes, placeholder wording or divider rows. */
    fun isPlaceholder(rawName: String, prefix: String?): Boolean {
        // Compared case-sensitively, so a lowercase "end" prefix falls through to the name checks.
        if (prefix != null && prefix in endedPrefixes) return true // "END"/"ENDED" prefix marker
        val name = Normalizer.normalize(rawName, Normalizer.Form.NFKC).trim()
        // The wording check ignores case, and "NO STREAM" has no trailing boundary, so "No
        // Streams" also matches.
        return placeholderWords.containsMatchIn(name) || dividerRow.containsMatchIn(name)
    }

    /**
     * Content type from keywords in the text.
     * Null = no rule matched.
     */
    fun classify(text: String): ContentType? {
        // Padding with spaces lets " $w " match whole tokens and multi-word phrases; "Adult Swim"
        // becomes ADULTSWIM, which no rule lists, so it returns null instead of ADULT.
        val joined = " " + tokens(text).joinToString(" ").replace("ADULT SWIM", "ADULTSWIM") + " "
        // Order decides ties: "Disney News" gives NEWS because the second KIDS list is checked
        // last.
        for ((type, words) in rules) {
            for (w in words) {
                if (joined.contains(" $w ")) return type
            }
        }
        return null
    }

    /** True when the text has a date, or a versus marker together with a time. */
    fun looksLikeEvent(text: String): Boolean {
        // NFKC turns fullwidth digits and colons into ASCII before matching; "Arsenal v Chelsea
        // 20:00" counts as an event, but without the time it does not.
        val n = Normalizer.normalize(text, Normalizer.Form.NFKC)
        return datePattern.containsMatchIn(n) || (versus.containsMatchIn(n) && timePattern.containsMatchIn(n))
    }
}
