package com.selnovan.engine

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The trailers feed: the titles rotating in the home carousel.
 *
 * It is cached as a tiny JSON file that is shown straight away and refreshed once it is a day old.
 * When no fresh copy can be had, the old one is used, however old.
 */
object TrendFeed {

    /**
     * Downloads the list from `{baseUrl}/v1/trending`. Returns null when the fetch fails or the
     * response is for another list than the one asked for.
     */
    private fun download(baseUrl: String, token: String, kind: VodKind, list: String): List<TrendEntry>? {
        var conn: HttpURLConnection? = null
        return try {
            // The list name is inserted into the query as given, with no encoding.
            val url = "${baseUrl.trimEnd('/')}/v1/trending?kind=${if (kind == VodKind.MOVIE) "movie" else "tv"}&list=$list"
            conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 12_000
                setRequestProperty("User-Agent", "Selnovan/1.0")
                setRequestProperty("Authorization", "Install $token")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // A response that does not have the expected shape fails here and yields null.
            // The entries come wrapped: {"list":"...","items":[{title,original_title,year,poster},...]}.
            val env = Json.parseToJsonElement(body).jsonObject
            // An envelope without a "list" field counts as "trending", so only the default request
            // accepts an unlabelled response.
            val envList = env["list"]?.jsonPrimitive?.contentOrNull ?: "trending"
            if (envList != list) return null // defensive: must match what we asked for
            // A missing "items" field throws here, and the catch below turns that into null.
            env["items"]!!.jsonArray.map {
                val o = it.jsonObject
                TrendEntry(
                    o.text("title"), o.text("original_title"),
                    o.text("year").toIntOrNull()?.takeIf { y -> y > 0 },
                    o.text("poster"),
                )
            }
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    /** The text of the field [key], or "" when it is missing or JSON null. */
    private fun JsonObject.text(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * Reads the cache file's short-key format written by toJson. Unreadable or non-array text
     * gives null rather than an exception.
     */
    private fun parse(text: String): List<TrendEntry>? = runCatching {
        Json.parseToJsonElement(text).jsonArray.map {
            val o = it.jsonObject
            TrendEntry(
                o.text("t"), o.text("o"), o.text("y").toIntOrNull()?.takeIf { y -> y > 0 }, o.text("p"),
            )
        }
    }.getOrNull()

    private fun toJson(list: List<TrendEntry>): String =
        kotlinx.serialization.json.buildJsonArray {
            list.forEach {
                add(kotlinx.serialization.json.buildJsonObject {
                    put("t", kotlinx.serialization.json.JsonPrimitive(it.title))
                    put("o", kotlinx.serialization.json.JsonPrimitive(it.originalTitle))
                    // A missing year is stored as 0, and parse maps 0 back to null through its y >
                    // 0 check: null → 0 → "0" → null.
                    put("y", kotlinx.serialization.json.JsonPrimitive(it.year ?: 0))
                    put("p", kotlinx.serialization.json.JsonPrimitive(it.poster))
                })
            }
        }.toString()

    /**
     * The movie trailers or the TV ones, by [kind]. A cached copy younger than a day is used as is;
     * otherwise the list is downloaded, and when that fails the last cached copy, however old, or
     * null.
     *
     * @param list which list to ask the server for; "trending" by default.
     */
    fun fetch(baseUrl: String, token: String, kind: VodKind, file: File, list: String = "trending"): List<TrendEntry>? {
        // Read the cache whenever it's still fresh.
        val stamp = System.currentTimeMillis()
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. A modification time in the future makes
        // the difference negative, so the copy still counts as fresh.
        if (file.exists() && stamp - file.lastModified() < 24 * 60 * 60 * 1000L) {
            val cached = parse(file.readText())
            // An empty or unreadable cached list falls through to a download instead of being
            // shown.
            if (!cached.isNullOrEmpty()) return cached
        }
        // The cache is gone or stale: refresh if we have the credentials, otherwise keep the old copy.
        val fresh = if (baseUrl.isBlank() || token.isBlank()) null else download(baseUrl, token, kind, list)
        // An empty download is neither cached nor returned, so it never replaces a non-empty older
        // copy.
        if (!fresh.isNullOrEmpty()) {
            // Writing also resets lastModified, which starts the one-day freshness window again.
            runCatching { file.writeText(toJson(fresh)) } // a failed cache write is ignored
            return fresh
        }
        // Otherwise the previous copy, however old.
        return if (file.exists()) parse(file.readText()) else null
    }
}
