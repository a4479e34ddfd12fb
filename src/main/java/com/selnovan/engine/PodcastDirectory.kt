/*
 * Builds iTunes search, chart and lookup URLs, downloads them with a byte cap, and turns the JSON
 * replies into Podcast lists and RSS feed bytes into PodcastEpisode lists or channel metadata.
 * Charts take two requests: the chart JSON yields ordered numeric ids, then one lookup request
 * resolves them to feeds, and an id map puts them back into chart order. Feeds are read with a DOM
 * builder that turns off doctypes and external entities where the parser accepts those settings.
 * Every public fetcher blocks the calling thread; only latest spreads its feed downloads over a
 * small thread pool.
 */
package com.selnovan.engine

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Podcast search and charts from the iTunes API, plus RSS feed parsing.
 */
object PodcastDirectory {
    /**
     * The replies are walked by hand as JsonElement trees rather than decoded into classes, so the
     * lenient flag is the setting that matters here.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The limit is clamped, so 500 becomes 100 and 0 becomes 1. The term is trimmed and
     * form-encoded, so spaces become '+'.
     */
    fun searchUrl(term: String, limit: Int = 40): String =
        "https://itunes.apple.com/search?media=podcast&entity=podcast&limit=${limit.coerceIn(1, 100)}&term=" +
            URLEncoder.encode(term.trim(), "UTF-8")

    /**
     * Top-chart feed URL for a country, optionally within a genre from [categories]. A country code
     * that isn't two letters is left out, and so is a genre that isn't in [categories].
     */
    fun chartUrl(countryCode: String, limit: Int = 200, genre: Int? = null): String {
        // "US" becomes "us". "usa" or "" becomes an empty segment, which gives the chart without a
        // country, as top's fallback uses.
        val cc = countryCode.lowercase(Locale.ROOT)
            .let { if (it.length == 2 && it.all { ch -> ch in 'a'..'z' }) it else "" }
        // A genre id not found in categories, say 9999, is dropped and the unfiltered chart is
        // requested.
        val g = if (genre != null && categories.any { it.second == genre })
            "/genre=$genre" else ""
        return "https://itunes.apple.com/$cc/rss/toppodcasts/limit=${limit.coerceIn(1, 200)}$g/json"
    }

    /**
     * Ids containing any non-digit are skipped. The rest are joined with commas into a single
     * request.
     */
    fun lookupUrl(ids: List<String>): String =
        "https://itunes.apple.com/lookup?entity=podcast&id=" +
            ids.filter { it.all(Char::isDigit) }.joinToString(",")

    /**
     * Newest episodes of up to 20 shows, fetched four at a time and merged newest first.
     * A show whose feed fails adds nothing; it never fails the whole batch.
     */
    fun latest(shows: List<Podcast>, perShow: Int = 3, max: Int = 40): List<Pair<Podcast, PodcastEpisode>> {
        // Shows past the twentieth are ignored.
        val batch = shows.take(20)
        val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
        return try {
            // map is eager, so every task is submitted before the first get. The downloads
            // overlap, and flatMap then waits on the results in show order.
            batch.map { podcast ->
                pool.submit<List<Pair<Podcast, PodcastEpisode>>> {
                    // Any fetch or parse failure becomes an empty list inside the task, so get
                    // does not throw an ExecutionException for a bad feed.
                    runCatching {
                        parseEpisodes(fetch(podcast.feedUrl))
                            .take(perShow)
                            .map { podcast to it }
                    }.getOrDefault(emptyList())
                }
            }.flatMap { it.get() }
                .sortedByDescending { it.second.publishedMs }
                .take(max)
        } finally {
            // Runs even if a get throws, so the pool's threads are released on every path.
            pool.shutdown()
        }
    }

    /**
     * Returns null for a missing key, a non-primitive value, JSON null or blank text, so callers
     * can chain ?: fallbacks.
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /** iTunes lookup/search JSON → subscribable podcasts; rows without a playable feed are dropped. */
    fun parsePodcasts(text: String): List<Podcast> {
        // Malformed text or a root that is not an object gives an empty list rather than an
        // exception.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return emptyList()
        val results = root["results"] as? JsonArray ?: return emptyList()
        return results.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // The feed is checked first, so a row without a usable feed is skipped before any
            // other field is read.
            val feed = o.str("feedUrl")?.takeIf { RadioBrowser.isPlayableUrl(it) } ?: return@mapNotNull null
            // The title falls back from collectionName to trackName. Artwork prefers the 600, then
            // 100, then 60 size, and is kept only if it passes isPlayableUrl. A later row with the
            // same collectionId is dropped by distinctBy.
            Podcast(
                id = o.str("collectionId") ?: return@mapNotNull null,
                title = o.str("collectionName") ?: o.str("trackName") ?: return@mapNotNull null,
                author = o.str("artistName").orEmpty(),
                artworkUrl = (o.str("artworkUrl600") ?: o.str("artworkUrl100") ?: o.str("artworkUrl60"))
                    ?.takeIf { RadioBrowser.isPlayableUrl(it) },
                feedUrl = feed,
            )
        }.distinctBy { it.id }
    }

    /** Chart JSON → the ordered ids (an entry without a numeric id is dropped). */
    fun parseChartIds(text: String): List<String> {
        // Same error handling as parsePodcasts: bad input gives an empty list.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return emptyList()
        val entries = (root["feed"] as? JsonObject)?.get("entry") as? JsonArray ?: return emptyList()
        // Reads feed.entry[].id.attributes["im:id"]. Order is kept and duplicates are not removed,
        // so callers rely on this order for rank.
        return entries.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            (((o["id"] as? JsonObject)?.get("attributes") as? JsonObject)?.str("im:id")
                ?.takeIf { it.all(Char::isDigit) })
        }
    }

    /**
     * RSS → episodes. Items without a title or a playable audio/video enclosure are dropped;
     * at most [MAX_EPISODES] items are read.
     */
    fun parseEpisodes(xml: ByteArray): List<PodcastEpisode> {
        // Each setting is wrapped on its own, so a parser that rejects one still gets the others
        // and still parses. Any parse error yields an empty list.
        val doc = runCatching {
            DocumentBuilderFactory.newInstance().run {
                isNamespaceAware = true
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { isXIncludeAware = false }
                runCatching { isExpandEntityReferences = false }
                newDocumentBuilder().parse(ByteArrayInputStream(xml))
            }
        }.getOrNull() ?: return emptyList()
        // Matches every item element in the document by tag name, whatever its depth.
        val items = doc.getElementsByTagName("item")
        val out = mutableListOf<PodcastEpisode>()
        for (i in 0 until items.length) {
            val item = items.item(i) as? org.w3c.dom.Element ?: continue
            val enclosure = item.findChild("enclosure") ?: continue
            val url = enclosure.getAttribute("url").trim().takeIf { RadioBrowser.isPlayableUrl(it) } ?: continue
            val type = enclosure.getAttribute("type").lowercase(Locale.ROOT)
            // A missing type is accepted. "Audio/MPEG" passes after lowercasing, while
            // "application/pdf" is skipped.
            if (type.isNotEmpty() && !type.startsWith("audio") && !type.startsWith("video")) continue
            val title = item.findChild("title")?.textContent?.trim()
                ?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() } ?: continue
            // GUID preferred for a stable episode id; fall back to url.
            val guid = item.findChild("guid")?.textContent?.trim()?.takeIf { it.isNotEmpty() } ?: url
            // The id is the hex String.hashCode of the guid or url. Two guids with the same hash
            // collapse in the final distinctBy. The unnamed argument keeps the first four
            // space-separated tokens of pubDate (weekday, day, month, year). Notes have tags
            // replaced by spaces, whitespace collapsed, and are cut to 400 characters.
            out += PodcastEpisode(
                id = Integer.toHexString(guid.hashCode()),
                title = title,
                url = url,
                durationSecs = parseDuration(item.findChild("duration")?.textContent),
                item.findChild("pubDate")?.textContent?.trim()
                    ?.split(' ')?.take(4)?.joinToString(" ").orEmpty(),
                publishedMs = parseDate(item.findChild("pubDate")?.textContent),
                notes = item.findChild("description")?.textContent
                    ?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")
                    ?.trim()?.take(400).orEmpty(),
            )
            // The cap counts items before de-duplication, so fewer than MAX_EPISODES may be
            // returned.
            if (out.size >= MAX_EPISODES) break
        }
        return out.distinctBy { it.id }
    }

    /**
     * Searches direct children only, and the first match wins. Matching is by local name, so
     * "itunes:duration" matches "duration". When localName is null, any prefix is stripped from
     * the tag name instead.
     */
    private fun org.w3c.dom.Element.findChild(name: String): org.w3c.dom.Element? {
        val kids = childNodes
        for (i in 0 until kids.length) {
            val n = kids.item(i) as? org.w3c.dom.Element ?: continue
            val local = n.localName ?: n.tagName.substringAfter(':')
            if (local == name) return n
        }
        return null
    }

    /**
     * Tried in this order: numeric zone, zone name, no weekday, then no seconds.
     */
    private val stampFormats = listOf(
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm Z",
    )

    /** Feed date → epoch millis, trying each of [stampFormats] in turn; 0 when unparseable. */
    fun parseDate(text: String?): Long {
        val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return 0L
        for (pattern in stampFormats) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // latest parses on several threads. Locale.US makes English day and month names parse
            // on any device locale.
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = true }
            // parse throws ParseException on a mismatch, which is caught. The first pattern that
            // succeeds returns its millis.
            runCatching { format.parse(t)?.time }.getOrNull()?.let { return it }
        }
        return 0L
    }

    /** Channel-level metadata from the same feed XML. */
    fun parseChannel(xml: ByteArray, feedUrl: String): Podcast? {
        // Same builder setup as parseEpisodes; a parse failure gives null.
        val doc = runCatching {
            DocumentBuilderFactory.newInstance().run {
                isNamespaceAware = true
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { isXIncludeAware = false }
                runCatching { isExpandEntityReferences = false }
                newDocumentBuilder().parse(ByteArrayInputStream(xml))
            }
        }.getOrNull() ?: return null
        // Uses the first channel element in the document. Without one, or without a title, the
        // result is null.
        val channel = doc.getElementsByTagName("channel").item(0) as? org.w3c.dom.Element ?: return null
        val title = channel.findChild("title")?.textContent?.trim()
            ?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() } ?: return null
        // Local-name matching lets this pick up an itunes:author child.
        val artist = channel.findChild("author")?.textContent?.trim().orEmpty()
        // Prefers an href attribute on the image child. getAttribute returns "" when the attribute
        // is absent, so ifBlank falls back to the text of a nested url element.
        val artworkUrl = channel.findChild("image")?.let { image ->
            val href = image.getAttribute("href").ifBlank {
                (image.getElementsByTagName("url").item(0)?.textContent?.trim().orEmpty())
            }
            href.takeIf { RadioBrowser.isPlayableUrl(it) }
        }
        // The id is "link" plus the hex hash of the feed URL, so the same URL always yields the
        // same id.
        return Podcast("link${Integer.toHexString(feedUrl.hashCode())}", title, artist, artworkUrl, feedUrl)
    }

    /** A podcast from a pasted feed URL; throws when the URL is not a reachable podcast feed with episodes. */
    fun fromFeedUrl(address: String): Podcast {
        val url = address.trim().let { if (it.startsWith("http", true)) it else "https://$it" }
        if (!RadioBrowser.isPlayableUrl(url)) throw IOException("This is not a web address.")
        // One download serves both parses below.
        val xml = fetch(url)
        val podcast = parseChannel(xml, url) ?: throw IOException("This address is not a podcast feed.")
        // Rejects XML that has a channel and title but no playable items.
        if (parseEpisodes(xml).isEmpty()) throw IOException("This feed has no episodes that can be played.")
        return podcast
    }

    private const val MAX_EPISODES = 200

    /** Episode duration → seconds, read as up to three parts from the largest unit down. 0 when unparseable. */
    fun parseDuration(text: String?): Long {
        val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return 0L
        // A non-numeric part returns 0 from the whole function. "1:02:03" folds as (1·60+2)·60+3 =
        // 3723, "90" gives 90, "12.5" gives 12, and "1:2:3:4" gives 0.
        val parts = t.split(':').map { it.toDoubleOrNull() ?: return 0L }
        if (parts.isEmpty() || parts.size > 3) return 0L
        return parts.fold(0.0) { acc, p -> acc * 60 + p }.toLong()
    }

    /** Store category → chart genre id. */
    val categories: List<Pair<String, Int>> = listOf(
        "Arts" to 1301, "Business" to 1321, "Comedy" to 1303, "Education" to 1304,
        "Fiction" to 1483, "History" to 1487, "Health & Fitness" to 1512, "Kids & Family" to 1305,
        "Leisure" to 1502, "Music" to 1310, "News" to 1489, "Religion & Spirituality" to 1314,
        "Science" to 1533, "Society & Culture" to 1324, "Sports" to 1545, "Technology" to 1318,
        "True Crime" to 1488, "TV & Film" to 1309,
    )

    /** Country picker entries. */
    val countries: List<Pair<String, String>> = listOf(
        "al" to "Albania", "ar" to "Argentina", "au" to "Australia", "at" to "Austria",
        "be" to "Belgium", "ba" to "Bosnia and Herzegovina", "br" to "Brazil", "bg" to "Bulgaria",
        "ca" to "Canada", "cl" to "Chile", "cn" to "China", "co" to "Colombia",
        "hr" to "Croatia", "cz" to "Czechia", "dk" to "Denmark", "eg" to "Egypt",
        "fi" to "Finland", "fr" to "France", "de" to "Germany", "gr" to "Greece",
        "hu" to "Hungary", "in" to "India", "id" to "Indonesia", "ie" to "Ireland",
        "il" to "Israel", "it" to "Italy", "jp" to "Japan", "mk" to "Macedonia",
        "mx" to "Mexico", "ma" to "Morocco", "nl" to "Netherlands", "nz" to "New Zealand",
        "ng" to "Nigeria", "no" to "Norway", "pk" to "Pakistan", "pl" to "Poland",
        "pt" to "Portugal", "ro" to "Romania", "ru" to "Russia", "sa" to "Saudi Arabia",
        "rs" to "Serbia", "sk" to "Slovakia", "si" to "Slovenia", "za" to "South Africa",
        "kr" to "South Korea", "es" to "Spain", "se" to "Sweden", "ch" to "Switzerland",
        "th" to "Thailand", "tr" to "Turkey", "ua" to "Ukraine", "ae" to "United Arab Emirates",
        "gb" to "United Kingdom", "us" to "United States", "vn" to "Vietnam",
    )

    fun top(countryCode: String, genre: Int? = null): List<Podcast> {
        // The chart's own order is kept; the lookup only fills in the details.
        val ids = runCatching {
            // A failure on the country chart is swallowed and triggers the fallback below. A
            // failure on the fallback itself propagates to the caller.
            parseChartIds(String(fetch(chartUrl(countryCode, genre = genre), maxBytes = 2_000_000)))
        }.getOrDefault(emptyList())
            .ifEmpty {
                // Nothing for that country: try the chart without a country.
                parseChartIds(String(fetch(chartUrl("", genre = genre), maxBytes = 2_000_000)))
            }
        if (ids.isEmpty()) return emptyList()
        // One lookup resolves every id. Ids whose row was dropped for lacking a feed vanish, and
        // mapping over ids restores chart order.
        val byId = parsePodcasts(String(fetch(lookupUrl(ids), maxBytes = 4_000_000))).associateBy { it.id }
        return ids.mapNotNull { byId[it] }
    }

    /**
     * Charts of up to six of the given countries (in sorted order), INTERLEAVED rank by rank
     * (#1 of each, then #2 of each…), without duplicates and capped at 300. Falls back to the
     * chart without a country when nothing comes back.
     */
    fun topCountries(countries: Collection<String>, genre: Int? = null): List<Podcast> {
        // Codes are sorted and the first six taken, so with eight codes the two that sort last are
        // ignored. A failing country contributes an empty chart.
        val charts = countries.sorted().take(6).map { cc ->
            runCatching { topForCountry(cc, genre) }.getOrDefault(emptyList())
        }
        val merged = mutableListOf<Podcast>()
        val depth = charts.maxOfOrNull { it.size } ?: 0
        // With charts [a1,a2,a3] and [b1], the merged order is a1, b1, a2, a3.
        for (rank in 0 until depth) for (chart in charts) if (rank < chart.size) merged += chart[rank]
        // distinctBy keeps a podcast at its earliest interleaved slot. The no-country fallback is
        // not wrapped and may throw.
        return merged.distinctBy { it.id }.take(300).ifEmpty { top("", genre) }
    }

    /**
     * Asks for 100 entries per country and has no fallback of its own. Errors go to topCountries'
     * runCatching.
     */
    private fun topForCountry(countryCode: String, genre: Int?): List<Podcast> {
        val ids = parseChartIds(String(fetch(chartUrl(countryCode, 100, genre), maxBytes = 2_000_000)))
        if (ids.isEmpty()) return emptyList()
        val byId = parsePodcasts(String(fetch(lookupUrl(ids), maxBytes = 4_000_000))).associateBy { it.id }
        return ids.mapNotNull { byId[it] }
    }

    /**
     * Uses searchUrl's default limit of 40. Network errors propagate as IOException.
     */
    fun search(term: String): List<Podcast> =
        parsePodcasts(String(fetch(searchUrl(term), maxBytes = 2_000_000)))

    fun episodes(p: Podcast): List<PodcastEpisode> {
        // An "archive:" feed URL is served from ArchiveOrg.files, with the rest of the string as
        // ArchiveItem's first argument. Episode ids are the hex hash of each file name.
        if (p.feedUrl.startsWith("archive:")) {
            return ArchiveOrg.files(ArchiveItem(p.feedUrl.removePrefix("archive:"), p.title, mediatype = "audio"))
                .map { PodcastEpisode(Integer.toHexString(it.name.hashCode()), it.title, it.url, it.durationSecs) }
        }
        val eps = parseEpisodes(fetch(p.feedUrl))
        // Unlike latest, an empty result here is reported as an error.
        if (eps.isEmpty()) throw IOException("This podcast has no episodes that can be played.")
        return eps
    }

    /** Reads at most [maxBytes] of the response body (8 MB by default). */
    private fun fetch(url: String, maxBytes: Int = MAX_FEED_BYTES): ByteArray = try {
        // Connect times out after 8 s and reads after 15 s.
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Selnovan/1.0")
        }
        // The IOException thrown here is caught below and rewrapped, so callers see the generic
        // message with the HTTP code kept in the cause.
        if (conn.responseCode != 200) { conn.disconnect(); throw IOException("HTTP ${conn.responseCode}") }
        conn.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16384)
            while (out.size() < maxBytes) {
                // Each read is limited to the remaining budget, so the body never exceeds
                // maxBytes. A larger body is cut off silently, which for XML usually ends in a
                // parse failure and an empty result.
                val n = input.read(buf, 0, minOf(buf.size, maxBytes - out.size()))
                if (n < 0) break
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    } catch (e: IOException) {
        // Only IOException is rewrapped. A malformed URL that fails in URI(...) throws a non-IO
        // exception, which passes through unchanged.
        throw IOException("Could not reach the podcast service. Check the internet connection.", e)
    }

    private const val MAX_FEED_BYTES = 8_000_000
}
