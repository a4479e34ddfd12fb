package com.selnovan.engine

import java.text.Normalizer
import java.util.Locale

/**
 * Splits a raw IPTV channel name `"UK| Sky Sports 1 FHD"` into a country prefix
 * and a clean name. It also derives the quality from the tags it strips.
 */
class NameCleaner(
    private val countries: CountryTable = CountryTable(),
) {
    private val tagRegex = Regex(
        """(?<![\p{L}\p{N}])(RAW|FHD|UHD|HD|SD|LQ|4K\+?|8K\+?|HEVC|H\.?265|H\.?264|(?:50|60)\s?FPS|VIP)(?![\p{L}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )
    // Group 1: what is left of the lead as a country, group 2: the quality marker it ends in.
    private val qualityPrefix = Regex("""^(?:([A-Z]{2,5})[-\s]*)?(4K|8K|UHD|FHD|HD|SD)$""")
    // A lead word or code closed by a symbol: "UK ★ Sky News", "DE • Das Erste".
    private val symbolPrefix = Regex(
        """^\s*([\p{L}\p{N}][\p{L}\p{N} ./&+-]{0,18}?)\s*[\p{So}\p{Sk}\u2022\u00B7\u00BB\u203A]+\s*""",
    )
    // A title never starts with `|`: "UK| Sky", "|UK| Sky" and "AL | Sky" all carry a prefix.
    private val pipePrefix = Regex("""^\s*\|?\s*([^|\n]{1,10}?)\s*\|\s*""")
    private val bracketPrefix = Regex("""^\s*[\[(]\s*([A-Za-z]{2,5})\s*[\])]\s*""")
    // Only a valid *country* code may strip a "XX:" lead — an all-caps acronym
    // ("BBC: News") is part of the name.
    private val colonPrefix = Regex("""^\s*([A-Za-z]{2,5})\s*:\s+""")
    private val emptyBrackets = Regex("""\[[^\]]*]""")
    private val spaces = Regex("""\s+""")

    fun clean(raw: String): CleanName {
        // NFKC first: many iptv-org names use fullwidth/stylized Latin glyphs
        // ("Ｃ４" → "C4", styled digits).
        var name = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
        var quality: Quality? = null
        var country: String? = null

        // Country prefix: "| DE | ...", ":DE ...", "DE: ..." forms.
        pipePrefix.find(name)?.let { m ->
            // A lead that is a quality marker ("HD |") is split off below,
            // never kept as a country.
            val lead = m.groupValues[1].trim().uppercase()
            country = lead.ifEmpty { null }
            name = name.substring(m.range.last + 1)
        } ?: symbolPrefix.find(name)?.let { m ->
            // A symbol (not a ':' separator) can introduce either a country or a
            // quality marker: "|DE World" or "| C4 | 8K 1080p FHD HLSfy".
            var lead = m.groupValues[1].trim().uppercase()
            lead = lead.substringBefore(' ').takeIf { it != lead && countries.isKnownCode(it) } ?: lead
            country = lead.ifEmpty { null }
            name = name.substring(m.range.last + 1)
        } ?: run {
            val m = bracketPrefix.find(name) ?: colonPrefix.find(name)
            if (m != null && countries.isKnownCode(m.groupValues[1])) {
                country = m.groupValues[1].uppercase()
                name = name.substring(m.range.last + 1)
            }
        }

        // Strip tags, keep the strongest quality seen. A prefix lead ending in a
        // quality marker seeds it, and only the rest of the lead stays the country.
        val tags = linkedSetOf<String>()
        country?.let { lead ->
            qualityPrefix.matchEntire(lead)?.let { m ->
                quality = qualityOf(m.groupValues[2])
                country = m.groupValues[1].ifEmpty { null }
            }
        }
        name = tagRegex.replace(name) { m ->
            val token = m.groupValues[1].uppercase().replace(" ", "").replace(".", "").removeSuffix("+")
            tags.add(token)
            quality = best(quality, qualityOf(token))
            ""
        }
        // Quality tags are reported only through the quality, so tags keeps the rest (RAW, HEVC, 50FPS, VIP).
        tags -= setOf("FHD", "UHD", "HD", "SD", "LQ", "4K", "8K")

        // Leftovers of stripped tags ("[]", ":", stray separators).
        name = name.replace(emptyBrackets, "")
            .replace(spaces, " ")
            .trim()
            .trim(' ', ':', '-', '|', '/')
            .trim()
            .trimEnd { it.isWhitespace() || it == ':' || it.category == CharCategory.OTHER_SYMBOL }
            .trimStart { it.isWhitespace() || it.category == CharCategory.OTHER_SYMBOL }
            .trim()

        // Collapse exact bilingual twins: a name made of Latin-script and native-
        // script segments joined by "/" ("五分娱乐/FiveMinutes Infotainment") is two
        // renderings of one name — drop the native segments so it reads by its
        // Latin brand. Catches both orders, whichever ends up first.
        name = collapseBilingual(name)

        return CleanName(name, country, quality, tags)
    }

    /** If [name] is "Latin/Foreign" bilingual ("Brand/简体"), return just "Brand".
     *  Only collapses when every segment is confidently Latin-script or
     *  confidently non-Latin — mixed-script segments are left untouched. */
    private fun collapseBilingual(name: String): String {
        if ('/' !in name) return name
        val segs = name.split('/').map { it.trim() }
        if (segs.size < 2 || segs.any { it.isEmpty() }) return name
        val latin = segs.filter { isLatin(it) }
        val foreign = segs.filter { !isLatin(it) && isForeign(it) }
        if (latin.isEmpty() || foreign.isEmpty() || latin.size + foreign.size != segs.size) return name
        return latin.joinToString("/")
    }

    private fun lettersOf(s: String) = s.filter { it.isLetter() }

    /** Every letter is Latin script (and there is at least one). */
    private fun isLatin(s: String): Boolean {
        val letters = lettersOf(s)
        return letters.isNotEmpty() && letters.all { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.LATIN }
    }

    /** Contains a non-Latin script letter (CJK, Arabic, Cyrillic, …). */
    private fun isForeign(s: String): Boolean =
        lettersOf(s).any { Character.UnicodeScript.of(it.code) != Character.UnicodeScript.LATIN }

    private fun qualityOf(tag: String): Quality? = when (tag) {
        "4K", "8K", "UHD" -> Quality.UHD
        "FHD" -> Quality.FHD
        "HD" -> Quality.HD
        "LQ", "SD" -> Quality.SD
        else -> null
    }

    private fun best(a: Quality?, b: Quality?): Quality? {
        if (a == null) return b
        if (b == null) return a
        return if (a.ordinal > b.ordinal) b else a
    }
}
