package com.selnovan.engine

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * VOD naming engine. Raw VOD names carry tags in their titles (`EN - ...`, `HD - ...`, `... [EN]`),
 * and group names need a friendly title plus a flag. Everything here is positional and
 * list-based heuristics: no per-provider patterns, no external data.
 */
object VodNames {

    /** A clean item: the display [title] plus the language/year recovered from the raw name. */
    data class ItemName(val title: String, val year: Int?, val lang: String?)

    /**
     * Recover a clean display title + year + language from a raw VOD name.
     */
    fun item(raw: String): ItemName {
        /**
         * NFKC folds full-width and compatibility forms ("ＥＮ" becomes "EN") so the ASCII tag
         * patterns can match.
         */
        var s = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
        var lang: String? = null

        // "EN - Title": a 2-6 letter tag before a spaced dash, unless it is a known
        // non-language token ("HD - ...").
        dashPrefix.find(s)?.let {
            val token = it.groupValues[1].uppercase(Locale.ROOT)
            if (token !in NOT_LANGUAGES) {
                lang = token
                // The prefix is cut only when it is a language, so "HD - Title" is left for the
                // resolution pass below.
                s = s.substring(it.range.last + 1)
            }
        }
        // "ALB | Title" (drops the pipe), also with a leading pipe ("| EN | Title").
        if (lang == null) pipePrefix.find(s)?.let {
            val token = it.groupValues[1].trim().uppercase(Locale.ROOT)
            lang = token.takeUnless { t -> t in NOT_LANGUAGES }
            // The pipe tag is cut even when it is a non-language token; the language then stays
            // null.
            s = s.substring(it.range.last + 1)
        }
        // "4K - Title" / "HD - Title" (resolution, not a language): drop the marker.
        Regex("""^\s*(?:4K|UHD|FHD|HD)\s+-\s+""", RegexOption.IGNORE_CASE).find(s)?.let {
            s = s.substring(it.range.last + 1)
        }
        // "EN ▸ Title" (after the ASCII passes, so their separators aren't mistaken for one):
        // the tag must be closed by symbol marks; only its first word is kept as the language.
        if (lang == null) symbolPrefix.find(s)?.let {
            val token = it.groupValues[1].trim().uppercase(Locale.ROOT)
            val first = token.substringBefore(' ')
            // The symbol tag is dropped even when its first word is not accepted as a language.
            if (first !in NOT_LANGUAGES) lang = first
            s = s.substring(it.range.last + 1)
        }

        // Trailing " - 1983" marks the year as the name's own.
        var year: Int? = null
        /**
         * The year passes run before square brackets are stripped, so "[2008]" is read as a year
         * instead of vanishing as a tag.
         */
        trailingYear.find(s)?.let {
            year = it.groupValues[1].toInt()
            // The trailing year is checked first; a bracketed year is only looked for when none
            // was found.
            s = s.removeRange(it.range)
        }
        // "(2008)" wherever it sits; the LAST one wins for sequel collections. Never a bare year:
        // titles like "2001: A Space Odyssey" would lose their name.
        if (year == null) VodNames.year.findAll(s).lastOrNull()?.let {
            year = it.groupValues[1].toInt()
            s = s.removeRange(it.range)
        }
        // Trailing language code in brackets: "(EN)", "[EN]". It only fills the language
        // when none was found yet.
        trailingLang.find(s)?.let {
            // The tag is removed even when a language was already taken from a prefix. Only
            // uppercase codes match, so "(en)" stays in the title.
            if (lang == null && it.groupValues[1] !in NOT_LANGUAGES) lang = it.groupValues[1]
            s = s.removeRange(it.range)
        }
        // Square-bracket tags ("[4K]") are dropped.
        s = s.replace(brackets, "")
        // Parentheses are deliberately NOT stripped: they carry sequels, chapters and
        // real titles. Extra spaces collapse ("Bad   Boys" -> "Bad Boys").
        var title = s.replace(spaces, " ").trim().trim('-', '|', ':', ' ')
        /**
         * The fallback is the raw name, not its normalized form.
         */
        if (title.isEmpty()) title = raw.trim() // nothing left: fall back to the raw name

        return ItemName(title, year, lang)
    }

    /**
     * A show episode's title, the raw episode name with the SxxExx marker stripped:
     * "S1 E5 - Ep 5" -> "Ep 5", "S01E08 - Beyond The Farthest X" -> "Beyond The Farthest X".
     * Only the marker is removed: season/episode numbers, sequel digits and mid-title hyphens
     * ("S01E01 - Tracker - Part 1") are all part of the title. No marker -> the raw name.
     */
    fun episodeTitle(raw: String): String =
        Regex("""(?i)S\d{1,3}\s*E\d{1,4}\s*-\s*(.+)$""").find(raw)?.groupValues?.get(1)?.trim()?.ifEmpty { null }
            ?: raw.trim()

    /** A canonical language code, so provider dialects of one language collapse together. */
    private fun canonicalLang(code: String?): String? = when (code) {
        "EX" -> "EXYU"
        "ALB" -> "AL"
        "SP" -> "ES"
        "XY" -> "EXYU"
        "QC" -> "CA"
        "PER" -> "IR"
        else -> code
    }

    /**
     * A clean category: display name + canonical language code recovered from the raw name,
     * plus its content type. The pipe tag ("EN | Movies", "ALB | Filmat") is tried first here.
     */
    fun category(providerId: String, id: String, kind: VodKind, raw: String): VodCategory {
        var s = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()
        var lang: String? = null

        // Categories try the pipe tag before the dash tag, the reverse of item().
        pipePrefix.find(s)?.let {
            val token = it.groupValues[1].trim().uppercase(Locale.ROOT)
            lang = token.takeUnless { t -> t in NOT_LANGUAGES }
            s = s.substring(it.range.last + 1)
        }
        // A non-language pipe tag leaves the language null, so the dash tag can still supply one.
        if (lang == null) {
            dashPrefix.find(s)?.let {
                val token = it.groupValues[1].uppercase(Locale.ROOT)
                if (token !in NOT_LANGUAGES) {
                    lang = token
                    s = s.substring(it.range.last + 1)
                }
            }
        }
        if (lang == null) symbolPrefix.find(s)?.let {
            val token = it.groupValues[1].trim().uppercase(Locale.ROOT)
            val first = token.substringBefore(' ')
            if (first !in NOT_LANGUAGES) lang = first
            s = s.substring(it.range.last + 1)
        }

        s = spaces.replace(s, " ").trim()
        if (s.isEmpty()) s = raw.trim()
        // Only categories canonicalize the language ("ALB" becomes "AL"); the classifier sees the
        // raw name, not the cleaned one.
        return VodCategory(
            providerId, id, kind, raw, s, canonicalLang(lang),
            Classifier.classify(raw) ?: ContentType.GENERAL,
        )
    }

    /**
     * Flag and globe code points lie above U+FFFF and need a surrogate pair, which toChars builds.
     */
    private fun codePointToString(c: Int) = String(Character.toChars(c))

    private fun isoFlag(iso: String): String {
        // Regional indicator letters start at U+1F1E6 for 'A', so each uppercase letter is shifted
        // by this base; "GB" becomes U+1F1EC U+1F1E7. Only the first two characters are read, so
        // callers must pass two uppercase letters.
        val base = 0x1F1E6 - 'A'.code
        return codePointToString(base + iso[0].code) + codePointToString(base + iso[1].code)
    }

    /** A flag emoji for an IPTV country/language code, null when there is nothing to show. */
    fun languageFlag(code: String?): String? {
        // "-" is the key groups() gives the no-language group, so it gets no flag.
        if (code == null || code == "-") return null
        val c = code.uppercase(Locale.ROOT)
        // Global buckets win over every other lookup, so "AR" shows a globe, not whatever flag a
        // country lookup would give.
        GLOBES[c]?.let { return codePointToString(it) }
        LANGUAGE_FLAGS[c]?.let { return isoFlag(it) }
        // Anything else that reads as a country code rides on its own ISO code.
        COUNTRIES.fromCode(c)?.iso2?.takeIf { it.length == 2 }?.let { return isoFlag(it.uppercase(Locale.ROOT)) }
        // Last resort: any two ASCII letters are shown as a regional flag, even when no table
        // knows them.
        if (c.length == 2 && c.all { it in 'A'..'Z' }) return isoFlag(c)
        return null
    }

    /** The display title of a canonical language code. */
    fun languageTitle(code: String?): String =
        if (code == null || code == "-") {
            "International"
        } else {
            val c = code.uppercase(Locale.ROOT)
            // Language names take priority over country names; an unknown code is shown as itself.
            LANGUAGE_NAMES[c] ?: COUNTRIES.fromCode(c)?.name ?: c
        }

    /** Folds the clean categories into language groups, ordered by title, International last. */
    fun groups(categories: List<VodCategory>): List<VodGroup> =
        categories.groupBy { languageTitle(it.lang) }
            .map { (title, list) -> VodGroup(list.first().lang ?: "-", title, list.sortedBy { it.name.lowercase(Locale.ROOT) }) }
            .sortedWith(
                compareBy<VodGroup> { it.key == "-" }
                    .thenBy(collator) { it.title },
            )

    // - Internals ---------------------------------------------------------------------

    /** "EN - Title": 2-6 letters, spaced dash. */
    private val dashPrefix = Regex("""^\s*([A-Za-z]{2,6})\s+-\s+""")

    /**
     * "EN ▸ Title": the tag must be closed by one or more symbol marks - a plain hyphen never
     * counts, it introduces subtitles, chapters and sequels ("X - Part 1"). `#` is not a separator.
     */
    private val symbolPrefix = Regex("^\\s*([\\p{L}\\p{N}][\\p{L}\\p{N} .&+-]{0,12}?)\\s*[\\p{So}\\p{Sk}•·»›]+\\s*")
    // "Title - 2023": spaced dash + 4-digit year -> the name's own year.
    private val trailingYear = Regex("""\s+-\s+((?:19|20)\d{2})\s*$""")
    // "ALB | Title", "EN |Apatya", "FIPA|Cinema" tags.
    private val pipePrefix = Regex("""^\s*\|?\s*([A-Za-z0-9+ -]{1,10}?)\s*\|\s*""")
    /**
     * Accepts round or square brackets, even mismatched ones, and only years 1900-2099.
     */
    private val year = Regex("""\s*[(\[]\s*((?:19|20)\d{2})\s*[)\]]""")
    /**
     * Uppercase only and anchored at the end, so only the last tag is taken.
     */
    private val trailingLang = Regex("""\s*[(\[]\s*([A-Z]{2,5})\s*[)\]]\s*$""")
    private val brackets = Regex("""\s*\[[^\]]*]""")
    private val spaces = Regex("""\s+""")

    /** Tokens that read like languages but are resolutions/flags, never a group. */
    private val NOT_LANGUAGES = setOf("4K", "UHD", "HD", "FHD", "NEW", "TOP", "VIP", "HEVC", "24/7", "PPV")

    /**
     * Keys are uppercase because every lookup uppercases the code first.
     */
    private val LANGUAGE_NAMES = mapOf(
        "EN" to "English", "UK" to "English (UK)", "US" to "English (US)", "NL" to "Dutch",
        "BE" to "Belgium", "FR" to "French", "DE" to "German", "ES" to "Spanish",
        "IT" to "Italian", "PT" to "Portuguese", "TR" to "Turkish", "AR" to "Arabic",
        "PL" to "Polish", "EX" to "Ex-Yugoslavia", "EXYU" to "Ex-Yugoslavia",
        "SW" to "Swedish", "AS" to "Asian", "SCA" to "Scandinavia", "SPT" to "Sports",
        "SPORT" to "Sports", "SPORTS" to "Sports", "NORDIC" to "Scandinavia", "QC" to "Canada",
        "ALB" to "Albanian", "PER" to "Persian", "SP" to "Spanish", "RU" to "Russian",
        "GR" to "Greek", "SE" to "Swedish", "NO" to "Norwegian", "DK" to "Danish",
        "FI" to "Finnish", "RO" to "Romanian", "AL" to "Albanian", "IN" to "Indian",
        "HI" to "Hindi", "PK" to "Pakistani", "KR" to "Korean", "JP" to "Japanese", "CN" to "Chinese",
        "MULTI" to "Multi-language", "CA" to "Canada", "LAT" to "Latin America", "BR" to "Brazil",
        "IR" to "Persian", "IL" to "Hebrew", "AF" to "Africa",
    )

    /** Country lookup for codes the language maps don't cover. */
    private val COUNTRIES = CountryTable()

    /**
     * Values must be two-letter uppercase ISO codes, since isoFlag reads exactly two characters.
     */
    private val LANGUAGE_FLAGS = mapOf(
        "EN" to "GB", "UK" to "GB", "US" to "US", "NL" to "NL", "BE" to "BE",
        "FR" to "FR", "DE" to "DE", "ES" to "ES", "SP" to "ES", "IT" to "IT",
        "PT" to "PT", "TR" to "TR", "PL" to "PL", "RU" to "RU", "GR" to "GR",
        "SE" to "SE", "NO" to "NO", "DK" to "DK", "FI" to "FI", "RO" to "RO",
        "AL" to "AL", "ALB" to "AL", "IN" to "IN", "HI" to "IN", "SW" to "SE", "SV" to "SE",
        "PK" to "PK", "KR" to "KR", "JP" to "JP", "CN" to "CN", "CA" to "CA",
        "QC" to "CA", "BR" to "BR", "IR" to "IR", "PER" to "IR", "IL" to "IL", "PH" to "PH",
    )

    /** Country-less categories: global buckets plus regional areas that span many countries. */
    private val GLOBES = mapOf(
        "SCA" to 0x1F30D, "NORDIC" to 0x1F30D, "SPT" to 0x26BD, "SPORT" to 0x26BD,
        "SPORTS" to 0x26BD, "AR" to 0x1F30D, "AF" to 0x1F30D, "AS" to 0x1F30F,
        "LAT" to 0x1F30E, "MULTI" to 0x1F310, "EX" to 0x1F310, "EXYU" to 0x1F310,
    )

    /** Collator for group titles, in the default locale. */
    private val collator = Collator.getInstance()
}
