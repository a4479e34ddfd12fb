/*
 * Queries a public internet radio directory over HTTPS and turns its JSON replies into station and
 * group lists. Each public fetch builds a request path and passes it to get, which tries the hosts
 * in servers in order and returns the first HTTP 200 body. That text goes to a parse method, which
 * returns an empty list for malformed or non-array JSON and drops entries missing required fields.
 * searchLanguages runs one search per language and interleaves the results.
 */
package com.selnovan.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Radio Browser API client for the open internet radio directory. Station
 * lists are fetched from the first reachable directory server.
 */
object RadioBrowser {
    /**
     * The list order is the fallback order used by get: a later host is contacted only after every
     * earlier one has failed.
     */
    val servers = listOf(
        "de1.api.radio-browser.info",
        "fi1.api.radio-browser.info",
        "nl1.api.radio-browser.info",
    )
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Only absolute http(s) URLs without spaces. */
    fun isPlayableUrl(url: String): Boolean {
        val u = url.trim().lowercase()
        return (u.startsWith("http://") || u.startsWith("https://")) && !u.contains(' ')
    }

    /**
     * Trimming happens before encoding, so surrounding whitespace never reaches the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s.trim(), "UTF-8")

    fun searchPath(
        name: String = "",
        countryCode: String = "",
        tag: String = "",
        limit: Int = 100,
        offset: Int = 0,
        order: String = "clickcount",
        language: String = "",
    ): String {
        val p = buildList {
            if (name.isNotBlank()) add("name=${enc(name)}")
            if (countryCode.isNotBlank()) add("countrycode=${enc(countryCode.uppercase())}")
            // Language and tag are lowercased and country codes uppercased, each sent with an
            // exact-match flag where the query adds one.
            if (language.isNotBlank()) add("language=${enc(language.lowercase())}&languageExact=true")
            if (tag.isNotBlank()) add("tag=${enc(tag.lowercase())}&tagExact=true")
            add("hidebroken=true")
            // Any other value falls back, so order "random" becomes order=clickcount; reverse=true
            // always asks for descending order.
            add("order=${if (order in setOf("clickcount", "votes", "name")) order else "clickcount"}")
            add("reverse=true")
            // Out-of-range paging is clamped rather than rejected: limit 0 becomes 1, 1000 becomes
            // 500, and a negative offset becomes 0.
            add("limit=${limit.coerceIn(1, 500)}")
            add("offset=${offset.coerceAtLeast(0)}")
        }.joinToString("&")
        return "/json/stations/search?$p"
    }

    fun parseStations(text: String): List<RadioStation> {
        val arr = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return emptyList()
        // Both passes keep the first occurrence, so the earlier, higher-ranked entry survives a
        // duplicate URL or id.
        return arr.mapNotNull { stationOf(it) }.distinctBy { it.url }.distinctBy { it.id }
    }

    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    // Normalise the country display name: trim, drop a leading "The " and
    // show "North Macedonia" as "Macedonia".
    private fun cleanCountry(name: String?, code: String?): String =
        (name ?: code).orEmpty().trim()
            .removePrefix("The ")
            .replace("North Macedonia", "Macedonia")
            .split(" ").joinToString(" ") { w ->
                // Keep connector words lowercase ("And", "Of", "The").
                w.lowercase().let { l -> if (l in setOf("and", "of", "the")) l else w }
            }

    private fun stationOf(e: JsonElement): RadioStation? {
        val o = e as? JsonObject ?: return null
        // If url_resolved is present but not playable, the entry is dropped rather than falling
        // back to url.
        val url = str(o, "url_resolved") ?: str(o, "url") ?: return null
        if (!isPlayableUrl(url)) return null
        // Runs of whitespace collapse to one space, and a station with no name is skipped.
        val name = str(o, "name")?.replace(Regex("\\s+"), " ") ?: return null
        // Without a stationuuid the id is the hex hash of the URL, so equal URLs get equal ids;
        // tags are capped at four and a missing or non-integer bitrate becomes 0.
        return RadioStation(
            id = str(o, "stationuuid") ?: Integer.toHexString(url.hashCode()),
            name = name,
            url = url,
            logoUrl = str(o, "favicon")?.takeIf { isPlayableUrl(it) },
            countryCode = (str(o, "countrycode") ?: "").uppercase(),
            country = cleanCountry(str(o, "country"), str(o, "countrycode")),
            tags = (str(o, "tags") ?: "")
                .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.take(4),
            bitrate = (o["bitrate"] as? JsonPrimitive)?.intOrNull ?: 0,
            codec = str(o, "codec") ?: "",
        )
    }

    fun parseCountries(text: String): List<RadioGroup> {
        val arr = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val code = str(o, "iso_3166_1")?.uppercase()
            val n = (o["stationcount"] as? JsonPrimitive)?.intOrNull ?: 0
            // Only two-letter codes with a positive station count survive, and codes are
            // uppercased first, so "de" and "DE" merge below.
            if (code == null || n <= 0 || code.length != 2) null
            else RadioGroup(code, cleanCountry(str(o, "name"), code), n)
        }.groupBy { it.key }                       // merge entries sharing a country code
            .map { (_, d) ->
                RadioGroup(d.first().key, d.first().label, d.sumOf { it.count })
            }
            .sortedBy { it.label.lowercase() }
    }

    fun parseTags(text: String, min: Int = 300, max: Int = 40): List<RadioGroup> {
        val arr = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val name = str(o, "name") ?: return@mapNotNull null
            val n = (o["stationcount"] as? JsonPrimitive)?.intOrNull ?: 0
            // A tag needs at least min stations, at most 24 characters and only letters, digits,
            // spaces or hyphens; "Jazz" and "jazz" share the key jazz.
            if (n < min || name.length > 24 || !name.all { it.isLetterOrDigit() || it == ' ' || it == '-' }) null
            else RadioGroup(name.lowercase(), name.replaceFirstChar { it.uppercase() }, n)
        }.groupBy { it.key }
            .map { (_, d) -> RadioGroup(d.first().key, d.first().label, d.sumOf { it.count }) }
            .sortedByDescending { it.count }.take(max).sortedBy { it.label }
    }

    private fun get(path: String): String {
        var last: Exception? = null
        for (host in servers) {
            try {
                val conn = URI("https://$host$path").toURL().openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 8000; conn.readTimeout = 15000
                    conn.setRequestProperty("User-Agent", "Selnovan/1.0")
                    // A non-200 status is thrown so the catch moves on to the next host;
                    // disconnect runs on every path.
                    if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                    return conn.inputStream.bufferedReader().use { it.readText() }
                } finally { conn.disconnect() }
            } catch (e: Exception) { last = e }
        }
        // The last host's error message is appended to the thrown message when one exists.
        throw IOException("Could not reach the radio directory. Check the internet connection." + (last?.message?.let { " ($it)" } ?: ""))
    }

    fun search(
        name: String = "", countryCode: String = "", tag: String = "",
        limit: Int = 100, offset: Int = 0, order: String = "clickcount", language: String = "",
    ): List<RadioStation> =
        parseStations(get(searchPath(name, countryCode, tag, limit, offset, order, language)))

    /**
     * Mixed feed across several languages: one sequential request per
     * language code, interleaved so each language appears in roughly equal
     * proportion. Stations are de-duplicated by id.
     */
    fun searchLanguages(languages: Set<String>, tag: String = "", perLanguage: Int = 60): List<RadioStation> {
        // Keep partial results; only if every request fails is the first
        // failure thrown.
        val perLang = languages.sorted().map { l ->
            runCatching { search(tag = tag, limit = perLanguage, language = l) }
        }
        // An empty language set also ends here, since there is no first failure and the generic
        // IOException is thrown.
        if (perLang.none { it.isSuccess }) throw perLang.firstOrNull()?.exceptionOrNull()
            ?: IOException("Could not load the stations.")
        val lists = perLang.mapNotNull { it.getOrNull() }
        val out = ArrayList<RadioStation>()
        var i = 0
        // Round-robin by index: lists a0..a2 and b0 yield a0 b0 a1 a2.
        while (lists.any { i < it.size }) {  // step i across all languages
            for (l in lists) if (i < l.size) out.add(l[i])
            i++
        }
        // A station listed under several languages stays at its earliest slot.
        return out.distinctBy { it.id }
    }

    fun countries(): List<RadioGroup> = parseCountries(get("/json/countries?hidebroken=true"))
    /**
     * The server returns up to 200 tags by station count, and parseTags then cuts them to at most
     * 40.
     */
    fun genres(): List<RadioGroup> =
        parseTags(get("/json/tags?hidebroken=true&order=stationcount&reverse=true&limit=200"))
}
