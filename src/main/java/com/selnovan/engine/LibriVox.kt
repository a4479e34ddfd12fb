package com.selnovan.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * LibriVox — free public-domain audiobooks.
 *
 * Two sources:
 *   * the official LibriVox API feed (newest releases, title and author search);
 *   * archive.org's advancedsearch over the `librivoxaudio` collection
 *     (most downloaded, and newest for selections other than English alone).
 *
 * A book is played as a podcast whose episodes are its chapters.
 */
object LibriVox {
    /**
     * The base URL already carries a query, so every builder appends with '&'.
     */
    private const val BASE = "https://librivox.org/api/feed/audiobooks?format=json"
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    const val MAX_LIMIT = 500

    /** Releases since `sinceEpochSecs`. `limit` is clamped to 1..500. */
    fun newestUrl(sinceEpochSecs: Long, limit: Int = 300): String =
        "$BASE&limit=${limit.coerceIn(1, MAX_LIMIT)}&since=$sinceEpochSecs"

    /** Title search. A leading ^ anchors the match to the start of the title. */
    fun titleUrl(term: String, limit: Int = 60): String =
        "$BASE&limit=${limit.coerceIn(1, MAX_LIMIT)}" +
            "&title=" + URLEncoder.encode("^" + term.trim(), "UTF-8")

    /**
     * Unlike titleUrl, no '^' is added, so the author term is not anchored.
     */
    fun authorUrl(term: String, limit: Int = 60): String =
        "$BASE&limit=${limit.coerceIn(1, MAX_LIMIT)}" +
            "&author=" + URLEncoder.encode(term.trim(), "UTF-8")

    /**
     * Returns null for missing, non-primitive, JSON null or blank values, so callers treat blank
     * and absent alike.
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /** Cover from the identifier in the zip URL's /compress/<identifier>/ path,
     *  else from the last path segment of the Internet Archive URL.
     *  archive.org/services/img serves the item thumbnail by identifier. */
    fun coverFrom(zipUrl: String?, archiveUrl: String?): String? {
        // substringAfter returns "" when there is no "/compress/", which sends the lookup to the
        // archive URL. "…/compress/abc_1/x.zip" gives "abc_1".
        val id = zipUrl?.substringAfter("/compress/", "")?.substringBefore('/')?.takeIf { it.isNotEmpty() }
            ?: archiveUrl?.trimEnd('/')?.substringAfterLast('/')?.takeIf { it.isNotEmpty() && !it.contains(' ') }
        // Any other character in the identifier means no cover rather than a malformed URL.
        return id?.takeIf { it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' || c == '.' } }
            ?.let { "https://archive.org/services/img/$it" }
    }

    fun parseBooks(text: String): List<Audiobook> {
        // Text that is not valid JSON, or not an object, yields an empty list instead of an
        // exception.
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return emptyList()
        val books = root["books"] as? JsonArray ?: return emptyList()
        return books.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val rss = o.str("url_rss") ?: return@mapNotNull null
            if (!RadioBrowser.isPlayableUrl(rss)) return@mapNotNull null
            // Authors with neither name are skipped, and only the first two are shown.
            val authors = (o["authors"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.let { a ->
                    listOfNotNull(a.str("first_name"), a.str("last_name")).joinToString(" ").takeIf { s -> s.isNotEmpty() }
                } }
            // A book without an id or title is dropped. A missing duration becomes 0. The
            // description has its tags turned into spaces and is cut to 500 characters.
            Audiobook(
                id = o.str("id") ?: return@mapNotNull null,
                title = o.str("title")?.replace(Regex("\\s+"), " ") ?: return@mapNotNull null,
                author = authors.take(2).joinToString(", "),
                language = o.str("language").orEmpty(),
                durationSecs = (o["totaltimesecs"] as? JsonPrimitive)?.longOrNull ?: 0L,
                description = o.str("description")?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim()
                    ?.take(500).orEmpty(),
                rssUrl = rss,
                coverUrl = coverFrom(o.str("url_zip_file"), o.str("url_iarchive")),
            )
        }.distinctBy { it.id }
    }

    /** LibriVox's `language` field ("English", "Multilingual", …) matched
     *  against the user's selection by English name. Multilingual releases
     *  always pass. An empty selection keeps every book. */
    fun inLanguages(books: List<Audiobook>, languages: Set<String>): List<Audiobook> {
        val chosen = ContentLanguages.valid(languages)
        if (chosen.isEmpty()) return books
        // The book's field is lowercased before the lookup, so selection entries match only in
        // lowercase.
        return books.filter { val l = it.language.lowercase(); l in chosen || it.language.equals("Multilingual", true) }
    }

    private fun fetch(url: String): String {
        var last: IOException? = null
        // Two attempts with an 800 ms pause between them, each allowing 8 s to connect and 25 s to
        // read, so this blocks the calling thread. Only IOException is retried; other exceptions
        // propagate at once.
        repeat(2) { attempt ->
            try {
                val c = URI(url).toURL().openConnection() as HttpURLConnection
                c.connectTimeout = 8_000; c.readTimeout = 25_000
                c.setRequestProperty("User-Agent", "Selnovan/1.0")
                if (c.responseCode != 200) { c.errorStream?.close(); c.disconnect(); throw IOException("HTTP ${c.responseCode}") }
                return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: IOException) { last = e }
            if (attempt == 0) Thread.sleep(800)
        }
        // This reads back the "HTTP nnn" message thrown above, so the code only appears when the
        // last attempt got a non-200 answer; a connection failure gets the other message.
        val code = Regex("HTTP (\\d+)").find(last?.message.orEmpty())?.groupValues?.get(1)
        throw IOException(
            if (code != null) "The audiobook library answered with an error (HTTP $code). Try again in a moment."
            else "Could not reach the audiobook library. Check the internet connection.",
            last,
        )
    }

    // ── Archive.org front page: mirrored LibriVox recordings, by downloads ───────

    /**
     * ISO-639-2 codes (bibliographic and terminologic forms) under which the
     * Internet Archive indexes each canonical language.
     */
    private val archiveCodes = mapOf(
        "albanian" to listOf("alb", "sqi"), "arabic" to listOf("ara"), "armenian" to listOf("arm", "hye"),
        "azerbaijani" to listOf("aze"), "bengali" to listOf("ben"), "bosnian" to listOf("bos"),
        "bulgarian" to listOf("bul"), "catalan" to listOf("cat"), "chinese" to listOf("chi", "zho"),
        "croatian" to listOf("hrv", "scr"), "czech" to listOf("cze", "ces"), "danish" to listOf("dan"),
        "dutch" to listOf("dut", "nld"), "english" to listOf("eng"), "estonian" to listOf("est"),
        "finnish" to listOf("fin"), "french" to listOf("fre", "fra"), "georgian" to listOf("geo", "kat"),
        "german" to listOf("ger", "deu"), "greek" to listOf("gre", "ell"), "hebrew" to listOf("heb"),
        "hindi" to listOf("hin"), "hungarian" to listOf("hun"), "indonesian" to listOf("ind"),
        "italian" to listOf("ita"), "japanese" to listOf("jpn"), "korean" to listOf("kor"),
        "latvian" to listOf("lav"), "lithuanian" to listOf("lit"), "macedonian" to listOf("mac", "mkd"),
        "norwegian" to listOf("nor"), "persian" to listOf("per", "fas"), "polish" to listOf("pol"),
        "portuguese" to listOf("por"), "romanian" to listOf("rum", "ron"), "russian" to listOf("rus"),
        "serbian" to listOf("srp", "scc"), "slovak" to listOf("slo", "slk"), "slovenian" to listOf("slv"),
        "spanish" to listOf("spa"), "swedish" to listOf("swe"), "thai" to listOf("tha"),
        "turkish" to listOf("tur"), "ukrainian" to listOf("ukr"), "urdu" to listOf("urd"),
        "vietnamese" to listOf("vie"),
    )

    /** English display names for ISO-639-2 codes found in archive.org metadata. */
    private val isoNames = mapOf(
        "eng" to "English", "deu" to "German", "ger" to "German", "fra" to "French", "fre" to "French",
        "spa" to "Spanish", "ita" to "Italian", "nld" to "Dutch", "dut" to "Dutch", "por" to "Portuguese",
        "rus" to "Russian", "pol" to "Polish", "mkd" to "Macedonian", "mac" to "Macedonian",
        "srp" to "Serbian", "hrv" to "Croatian", "sqi" to "Albanian", "alb" to "Albanian",
        "swe" to "Swedish", "fin" to "Finnish", "lat" to "Latin",
    )

    /**
     * The archive.org advancedsearch for the reader's languages — sorted by
     * date added when `sort` is "new", else by downloads. Without any mapped
     * language the whole collection is searched.
     */
    fun archiveUrl(languages: Set<String>, sort: String, rows: Int = 150): String {
        // Languages without archive codes add nothing. For {"german"} the query gains " AND
        // language:(ger OR deu)"; if nothing maps, the whole collection is searched.
        val codes = ContentLanguages.valid(languages).flatMap { archiveCodes[it].orEmpty() }
        val lang = if (codes.isEmpty()) "" else " AND language:(${codes.joinToString(" OR ")})"
        // Any sort value other than "new" orders by downloads.
        val order = if (sort == "new") "addeddate+desc" else "downloads+desc"
        // "fl%5B%5D" is "fl[]" percent-encoded. Rows are capped at 300, unlike the feed's 500.
        return "https://archive.org/advancedsearch.php?q=" +
            URLEncoder.encode("collection:librivoxaudio$lang", "UTF-8") +
            "&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=creator&fl%5B%5D=language" +
            "&rows=${rows.coerceIn(1, 300)}&sort%5B%5D=$order&output=json"
    }

    fun parseArchiveBooks(text: String): List<Audiobook> {
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val docs = (root?.get("response") as? JsonObject)?.get("docs") as? JsonArray ?: return emptyList()
        // A field may be a plain value or an array of values; the first one counts.
        fun JsonObject.listOrStr(k: String): String? = when (val v = this[k]) {
            is JsonArray -> v.firstOrNull()?.let { (it as? JsonPrimitive)?.contentOrNull?.trim() }
            is JsonPrimitive -> v.contentOrNull?.trim()
            else -> null
        }?.takeIf { it.isNotEmpty() }
        return docs.mapNotNull { it as? JsonObject }.mapNotNull { d ->
            val id = d.listOrStr("identifier") ?: return@mapNotNull null
            // The identifier goes unescaped into rssUrl and the cover URL, so only letters,
            // digits, '.', '_' and '-' are accepted; any other identifier drops the doc.
            if (!id.all { it.isLetterOrDigit() || it in "._-" }) return@mapNotNull null
            val lang = d.listOrStr("language").orEmpty()
            Audiobook(
                id = id,
                title = d.listOrStr("title")?.replace(Regex("\\s+"), " ") ?: return@mapNotNull null,
                author = d.listOrStr("creator").orEmpty(),
                language = isoNames[lang.lowercase()] ?: lang.replaceFirstChar { it.uppercase() },
                rssUrl = "archive:$id",
                coverUrl = "https://archive.org/services/img/$id",
            )
        }.distinctBy { it.id }
    }

    /** What listeners download most, in the reader's languages. */
    fun popular(languages: Set<String>): List<Audiobook> {
        return parseArchiveBooks(fetch(archiveUrl(languages, "popular")))
    }

    // ── LibriVox project catalogue: front page + search ──────────────────────────

    /** Releases of the last 400 days, newest first, at most 200. */
    fun newest(languages: Set<String>, nowSecs: Long = System.currentTimeMillis() / 1000): List<Audiobook> {
        // Any selection other than English alone goes through archive.org sorted
        // by date added; otherwise the LibriVox feed is filtered locally.
        val chosen = ContentLanguages.valid(languages)
        // A selection of exactly {"english"} stays on the feed. Any other non-empty selection,
        // even one that includes English, uses archive.org.
        if (chosen.isNotEmpty() && chosen != setOf("english"))
            return parseArchiveBooks(fetch(archiveUrl(chosen, "new")))

        // 400 days is 34,560,000 seconds. The numeric id stands in for release order; ids that are
        // not numbers sort last.
        return inLanguages(parseBooks(fetch(newestUrl(nowSecs - 400L * 24 * 3600, 400))), languages)
            .sortedByDescending { it.id.toLongOrNull() ?: 0L }
            .take(200)
    }

    /** Prefix-match title search plus author search, merged. Fails only when
     *  both searches fail. */
    fun search(term: String): List<Audiobook> {
        val title = runCatching { parseBooks(fetch(titleUrl(term))) }
        val author = runCatching { parseBooks(fetch(authorUrl(term))) }
        // If both searches fail, the title search's error is the one thrown.
        if (title.isFailure && author.isFailure) throw title.exceptionOrNull() ?: IOException("Search failed.")
        // Title hits come first, so a book found by both searches keeps its title-search entry.
        return ((title.getOrNull().orEmpty()) + (author.getOrNull().orEmpty())).distinctBy { it.id }
    }

    /** The book's chapters as podcast episodes. */
    fun chapters(b: Audiobook): List<PodcastEpisode> = PodcastDirectory.episodes(b.asFeed())
}
