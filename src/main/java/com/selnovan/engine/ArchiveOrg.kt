/*
 * Queries the Internet Archive's search and metadata endpoints and turns the JSON replies into
 * playable items and files. Browsing and searching both build an advanced-search URL, fetch it and
 * pass the reply through parseItems. Opening an item fetches its metadata and passes it through
 * parseFiles. The only shared values are the fixed JSON parser and query fragments; nothing
 * mutable is kept between calls.
 */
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

/**
 * Client for the Internet Archive's public search and metadata API.
 * Lists and searches films, old radio and classic TV shows. No key required.
 */
object ArchiveOrg {
    /**
     * Unknown keys and loose syntax are tolerated, so extra fields in a reply do not make decoding
     * fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * These fragments limit results to media with a playable format, and they are spliced into the
     * section queries and into textQuery.
     */
    private const val AUDIO = """mediatype:audio AND (format:("VBR MP3") OR format:("MP3"))"""
    private const val VIDEO = """mediatype:movies AND format:("h.264")"""
    private const val CONCERT = """mediatype:etree AND (format:("VBR MP3") OR format:("MP3"))"""

    /** Browse sections. */
    val sections: List<ArchiveSection> = listOf(
        ArchiveSection("films", "Classic films", "Feature films from the public domain", "collection:feature_films AND $VIDEO", false),
        ArchiveSection("tv", "Classic TV", "Old television shows", "collection:classic_tv AND $VIDEO", false),
        ArchiveSection("cartoons", "Cartoons", "Animation and old cartoons", "collection:animationandcartoons AND $VIDEO", false),
        ArchiveSection("silent", "Silent films", "The first movies", "collection:silent_films AND $VIDEO", false),
        ArchiveSection("radio", "Old-time radio", "Radio plays and shows from the 1930s to 1960s", "collection:oldtimeradio AND $AUDIO", true),
        ArchiveSection("concerts", "Live concerts", "Concert recordings shared by fans", "collection:etree AND $CONCERT", true),
    )

    /** Search query used when the user types their own term. */
    fun textQuery(term: String): String {
        // Every character that is not a letter, digit or space becomes a space, so parentheses or
        // quotes cannot change the query syntax; "Dr. Who's!" becomes "Dr Who s".
        val words = term.replace(Regex("""[^\p{L}\p{N} ]"""), " ").trim().replace(Regex("""\s+"""), " ")
        return """title:($words) AND (($VIDEO) OR ($AUDIO))"""
    }

    /** Safe search: terms that point at erotic/adult content are blocked client-side. */
    private val crude = Regex(
        """\b(sex\w*|porn\w*|nude\w*|naked|erotic\w*|xxx|strip\s?tease|striptease|adult|nympho\w*|orgy|fetish|hentai|lust)\b""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The \b boundaries mean "Sussex" passes while "Sexton" is blocked, because sex\w* matches at
     * a word start.
     */
    fun looksFamilySafe(title: String, creator: String = ""): Boolean =
        !crude.containsMatchIn("$title $creator")

    /**
     * Rows are clamped to 1..200 and the page to at least 1, so rows=500 and page=0 send 200 and
     * 1. The encoded fl[] fields request only the columns that parseItems reads, and results are
     * sorted by download count.
     */
    fun searchUrl(query: String, rows: Int = 80, page: Int = 1): String =
        "https://archive.org/advancedsearch.php" +
            "?q=${URLEncoder.encode(query, "UTF-8")}" +
            "&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=year&fl%5B%5D=mediatype&fl%5B%5D=creator" +
            "&rows=${rows.coerceIn(1, 200)}&page=${page.coerceAtLeast(1)}&sort%5B%5D=downloads+desc&output=json"

    /**
     * Reads a field as a trimmed, non-empty string, and takes the first element when the field is
     * an array; creator ["A","B"] gives "A".
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            ?: (o[k] as? JsonArray)?.firstOrNull()?.let { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }

    fun parseItems(text: String): List<ArchiveItem> {
        // A malformed reply or a missing response.docs gives an empty list instead of an
        // exception.
        val docs = runCatching { json.parseToJsonElement(text) }.getOrNull()
            ?.let { (it as? JsonObject)?.get("response") as? JsonObject }
            ?.get("docs") as? JsonArray ?: return emptyList()
        val out = ArrayList<ArchiveItem>()
        for (d in docs) {
            val o = d as? JsonObject ?: continue
            val id = str(o, "identifier") ?: continue
            // Only letters, digits, dots, underscores and hyphens are allowed, since the id is
            // later placed in download URLs; docs without a title are also skipped.
            if (!id.all { it.isLetterOrDigit() || it in "._-" }) continue
            val title = (str(o, "title") ?: continue).replace(Regex("""\s+"""), " ")
            out += ArchiveItem(id, title, str(o, "year") ?: "", str(o, "mediatype") ?: "movies", str(o, "creator") ?: "")
        }
        // The content filter runs after parsing, and distinctBy keeps the first doc for each
        // repeated id.
        return out.filter { looksFamilySafe(it.title, it.creator) }.distinctBy { it.id }
    }

    /**
     * Each path segment is encoded separately so slashes survive, and URLEncoder's + becomes %20;
     * "disc 1/a b.mp3" gives "disc%201/a%20b.mp3".
     */
    private fun encPath(name: String) = name.split('/').joinToString("/") {
        URLEncoder.encode(it, "UTF-8").replace("+", "%20")
    }

    /** The playable files of an item: MP4 h.264 for video, best MP3 for audio. */
    fun parseFiles(id: String, text: String): List<ArchiveFile> {
        val files = runCatching { json.parseToJsonElement(text) }.getOrNull()
            ?.let { (it as? JsonObject)?.get("files") as? JsonArray } ?: return emptyList()
        data class RawFile(val name: String, val format: String, val title: String, val secs: Long)
        val raw = files.mapNotNull { f ->
            val o = f as? JsonObject ?: return@mapNotNull null
            RawFile(str(o, "name") ?: return@mapNotNull null, str(o, "format") ?: "",
                    str(o, "title") ?: "", PodcastDirectory.parseDuration(str(o, "length")))
        }.filter {
            !it.name.startsWith("__ia_") && !it.name.contains("_thumb") && !it.name.contains("sample", true)
        }
        val video = raw.filter { it.format.equals("h.264", true) && it.name.endsWith(".mp4", true) }
        // Video wins whenever any h.264 .mp4 exists. Otherwise the first MP3 format in this order
        // that has matches is used, so only one format group is ever returned.
        val chosen = if (video.isNotEmpty()) video
        else listOf("VBR MP3", "MP3", "128Kbps MP3", "64Kbps MP3")
            .firstNotNullOfOrNull { fmt -> raw.filter { it.format.equals(fmt, true) }.takeIf { it.isNotEmpty() } }
            ?: emptyList()
        val isVideo = video.isNotEmpty()
        // When a file has no title, its name is used without the extension and with underscores as
        // spaces, so "ep_01_pilot.mp3" becomes "ep 01 pilot".
        return chosen.sortedBy { it.name.lowercase() }.map { f ->
            ArchiveFile(f.name, f.title.ifBlank { f.name.substringBeforeLast('.').replace('_', ' ') },
                "https://archive.org/download/$id/${encPath(f.name)}", f.secs, isVideo)
        }
    }

    private fun fetch(url: String): String {
        return try {
            val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 25000
                setRequestProperty("User-Agent", "Selnovan/1.0")
            }
            // Any status other than 200 throws here and is then rewrapped below. Timeouts also end
            // up in that user-facing message, with the original error kept as the cause.
            if (conn.responseCode != 200) { conn.disconnect(); throw java.io.IOException("HTTP ${conn.responseCode}") }
            conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: IOException) {
            throw IOException("Could not reach the Internet Archive. Check the internet connection.", e)
        }
    }

    /** Browse a section. Does network I/O. */
    fun list(section: ArchiveSection, page: Int = 1): List<ArchiveItem> =
        parseItems(fetch(searchUrl(section.query, page = page)))

    fun search(term: String): List<ArchiveItem> =
        parseItems(fetch(searchUrl(textQuery(term))))

    fun files(item: ArchiveItem): List<ArchiveFile> {
        val text = fetch("https://archive.org/metadata/${URLEncoder.encode(item.id, "UTF-8")}")
        // An item with no playable file raises an error rather than returning an empty list.
        return parseFiles(item.id, text).ifEmpty {
            throw IOException("This item has no file that can be played here.")
        }
    }
}
