/*
 * Fetches picture lists over HTTP and turns them into AmbientPicture values. load chooses sources
 * from its argument, fetches each URL, passes the bytes to parseNasa or parseCommons, then merges
 * and shuffles the results. The parsers drop entries they cannot read rather than failing, so a
 * malformed reply gives fewer or no pictures.
 */
package com.selnovan.engine

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.w3c.dom.Element

/**
 * Dreaming-mode pictures from two public sources:
 *
 * - **Wikimedia Commons** — "Featured pictures of landscapes", filtered to landscape-format
 *   thumbnails.
 * - **NASA Image of the Day** — the RSS feed, keeping only still-image enclosures.
 *
 * A source that fails simply contributes nothing.
 */
object Ambient {
    /**
     * The url%7Csize part asks for both url and size, and iiurlwidth asks for 1920-wide
     * thumbnails, which parseCommons reads back as thumburl, thumbwidth and thumbheight.
     */
    const val LANDSCAPES =
        "https://commons.wikimedia.org/w/api.php?action=query&generator=categorymembers" +
            "&gcmtitle=Category:Featured_pictures_of_landscapes&gcmtype=file&gcmlimit=60" +
            "&prop=imageinfo&iiprop=url%7Csize&iiurlwidth=1920&format=json"
    const val NASA = "https://www.nasa.gov/feeds/iotd-feed/"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Pictures merged and shuffled from whichever sources answered. `"landscapes"` asks only
     * Commons, `"space"` only NASA, anything else both. Never throws; returns an empty list when
     * nothing answered.
     */
    fun load(source: String): List<AmbientPicture> {
        val all = mutableListOf<AmbientPicture>()
        // Each source has its own runCatching, so a fetch or parse failure in one still keeps the
        // other's pictures.
        if (source != "landscapes") runCatching { all += parseNasa(fetch(NASA)) }
        if (source != "space") runCatching { all += parseCommons(fetch(LANDSCAPES).decodeToString()) }
        return all.shuffled()
    }

    /**
     * Reads the values of query.pages and ignores their keys, taking the first imageinfo entry of
     * each page; any missing or wrongly typed level returns an empty list or drops that page.
     */
    fun parseCommons(text: String): List<AmbientPicture> {
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return emptyList()
        val query = root["query"] as? JsonObject ?: return emptyList()
        val pages = query["pages"] as? JsonObject ?: return emptyList()
        return pages.values.mapNotNull { page ->
            val pageObj = page as? JsonObject ?: return@mapNotNull null
            val info = (pageObj["imageinfo"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return@mapNotNull null
            val url = (info["thumburl"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // https only.
            if (!url.startsWith("https://")) return@mapNotNull null
            // A missing width counts as 0, which then fails the ratio check, while a missing or
            // non-positive height drops the page before any division.
            val w = (info["thumbwidth"] as? JsonPrimitive)?.intOrNull ?: 0
            val h = (info["thumbheight"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            if (h <= 0) return@mapNotNull null
            // A 1920x1080 thumb gives 1.78 and is kept, but 1920x1440 gives 1.33 and is dropped.
            if (w.toDouble() / h !in 1.45..2.0) return@mapNotNull null // keep it to landscape
            // File:Lake.view.jpg becomes Lake.view, and a missing title gives an empty string.
            val title = (pageObj["title"] as? JsonPrimitive)?.contentOrNull
                ?.removePrefix("File:")?.substringBeforeLast('.') ?: ""
            AmbientPicture(url, title)
        }
    }

    fun parseNasa(xml: ByteArray): List<AmbientPicture> {
        val doc = runCatching {
            val factory = DocumentBuilderFactory.newInstance()
            // Refuse doctypes and external entities.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.isXIncludeAware = false }
            runCatching { factory.isExpandEntityReferences = false }
            factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))
        }.getOrNull() ?: return emptyList()
        val items = doc.getElementsByTagName("item")
        val pictures = mutableListOf<AmbientPicture>()
        for (i in 0 until items.length) {
            val item = items.item(i) as? Element ?: continue
            // Keep only https still-image enclosures, by extension.
            val enclosure = item.getElementsByTagName("enclosure").item(0) as? Element ?: continue
            val url = enclosure.getAttribute("url").trim()
            if (!url.startsWith("https://")) continue
            // The case-insensitive checks accept .JPG, but a URL with a query string after the
            // extension fails them.
            if (!(url.endsWith(".jpg", true) || url.endsWith(".jpeg", true) || url.endsWith(".png", true))) continue
            val title = item.getElementsByTagName("title").item(0)?.textContent?.trim() ?: ""
            pictures += AmbientPicture(url, title)
        }
        return pictures
    }

    /**
     * Any status other than 200 throws IOException, which the runCatching in load absorbs.
     */
    private fun fetch(url: String): ByteArray {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", "Selnovan/1.0")
        if (conn.responseCode != 200) { conn.disconnect(); throw IOException("HTTP ${conn.responseCode}") }
        return conn.inputStream.use { it.readBytes() }
    }
}
