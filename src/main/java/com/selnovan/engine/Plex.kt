/*
 * Talks to Plex over HTTP in two stages: a PIN sign-in against the plex.tv API that yields an
 * account token and the servers on private local addresses, then library browsing against one
 * server stored as a LocalSource whose password field holds that token. The sign-in calls run in
 * order: startPin, then pollPin until it returns a token, then servers. Every request goes through
 * request, which turns bad statuses and network failures into IOExceptions with user-facing
 * messages. Folder ids are "0" for the section list, "s:" plus a section key, or "m:" plus a
 * metadata key, so ids that browse returns can be passed back to it. tokenFor maps a media URL
 * back to its source's token by matching the host prefix.
 */
package com.selnovan.engine

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Plex client: find your server with your Plex account, read your libraries. */
object Plex {
    const val API = "https://plex.tv"
    /**
     * ignoreUnknownKeys and isLenient let answers with extra or loosely formatted fields still
     * parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Client headers sent with every request; the token only when known. */
    private fun headers(clientId: String, token: String? = null): Map<String, String> =
        buildMap {
            put("Accept", "application/json")
            put("X-Plex-Client-Identifier", clientId)
            put("X-Plex-Product", "Selnovan")
            put("X-Plex-Version", "1.0")
            put("X-Plex-Device", "Selnovan TV")
            // startPin and pollPin call this without a token, so no X-Plex-Token header is sent
            // until the account is linked.
            if (token != null) put("X-Plex-Token", token)
        }

    private fun request(url: String, method: String = "GET",
                        headers: Map<String, String>): String {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // The connect timeout is 7 s and the read timeout is 20 s.
            conn.connectTimeout = 7000
            conn.readTimeout = 20000
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // A POST sends its headers with an empty body: the output stream is opened and closed
            // at once, before the response code is read.
            if (method == "POST") {
                conn.doOutput = true
                conn.outputStream.use { /* empty body */ }
            }
            // Reading responseCode is what sends the request; any status outside 200..299 throws
            // before the body is read.
            val code = conn.responseCode
            when {
                code == 401 || code == 403 ->
                    throw IOException("Plex did not accept this sign-in. Link the TV again.")
                // pollPin asks for a PIN by id, so a 404 is reported as an expired code.
                code == 404 -> throw IOException("This code is no longer valid.")
                code !in 200..299 ->
                    throw IOException("Plex answered with an error (HTTP $code).")
            }
            return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: ConnectException) {
            throw IOException("Could not reach Plex. Check the internet connection and the server.")
        } catch (e: SocketTimeoutException) {
            throw IOException("Plex did not answer in time.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Malformed text, and valid JSON that is not an object (an array, for example), end in the
     * same IOException.
     */
    private fun obj(text: String): JsonObject =
        runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: throw IOException("Plex's answer was not understood.")

    /**
     * Returns null for a missing key, JSON null, a nested object or array, or an empty string, so
     * callers treat "" as absent. Numbers come back as their text.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }

    /** 1. POST a fresh PIN for the user to approve. */
    fun startPin(clientId: String, api: String = API): PlexPin {
        // Only the numeric id and the short code are kept. The user enters the code, and pollPin
        // later looks up the PIN by its id.
        val o = obj(request("$api/api/v2/pins?strong=false", "POST", headers(clientId)))
        val id = (o["id"] as? JsonPrimitive)?.longOrNull
            ?: throw IOException("Plex gave no code.")
        val code = str(o, "code") ?: throw IOException("Plex gave no code.")
        return PlexPin(id, code)
    }

    /** 2. Once the code is entered, Plex answers with your token. */
    fun pollPin(pin: PlexPin, clientId: String, api: String = API): String? {
        val o = obj(request("$api/api/v2/pins/${pin.id}", headers = headers(clientId)))
        // Stays null until the user has entered the code, so the caller keeps polling.
        return str(o, "authToken")
    }

    /** 3. Which servers are yours, and where they answer. */
    fun servers(token: String, clientId: String, api: String = API): List<PlexServer> =
        parseServers(request("$api/api/v2/resources?includeHttps=0&includeRelay=0",
            "GET", headers(clientId, token)))

    /** Only local connections on private addresses count; the first one is used. */
    fun parseServers(text: String): List<PlexServer> {
        // Unlike obj, a non-array or unparsable answer gives an empty list instead of an error.
        val arr = runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull()
            ?: return emptyList()
        // Entries with a missing field or no usable connection are dropped. Servers that resolve
        // to the same URI are kept once, and the first one wins.
        return arr.mapNotNull { el ->
            val d = el as? JsonObject ?: return@mapNotNull null
            val provides = str(d, "provides") ?: return@mapNotNull null
            // Substring test, so a provides value such as "client,server" also qualifies.
            if ("server" !in provides) return@mapNotNull null
            val name = str(d, "name") ?: return@mapNotNull null
            val conns = d["connections"] as? JsonArray ?: return@mapNotNull null
            val best = conns.mapNotNull { c ->
                val o = c as? JsonObject ?: return@mapNotNull null
                val local = (o["local"] as? JsonPrimitive)?.booleanOrNull == true
                val addr = str(o, "address") ?: return@mapNotNull null
                // When no port is given, 32400 is used.
                val port = (o["port"] as? JsonPrimitive)?.intOrNull ?: 32400
                if (local && HomeNetwork.isPrivateHost(addr)) "http://$addr:$port" else null
            }.firstOrNull() ?: return@mapNotNull null
            PlexServer(name, best)
        }.distinctBy { it.uri }
    }

    /**
     * Strips whitespace and trailing slashes, then passes the parsed host to
     * HomeNetwork.requirePrivateHost. A string with no host part throws.
     */
    private fun base(src: LocalSource): String =
        src.host.trim().trimEnd('/')
            .also { HomeNetwork.requirePrivateHost(URI(it).host ?: throw IOException("This is not a valid address.")) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Library, or the contents of a section/show/season. */
    private fun get(src: LocalSource, path: String): JsonObject {
        // The client identifier is built from the source id, so each source always presents the
        // same one.
        val clientId = "selnovan-${src.id}"
        return obj(request("${base(src)}$path", "GET", headers(clientId, src.password)))
            .let { it["MediaContainer"] as? JsonObject }
            ?: throw IOException("Plex's answer was not understood.")
    }

    fun browse(src: LocalSource, folderId: String): LocalListing {
        val b = base(src)
        val path = when {
            // Example: "s:3" becomes /library/sections/3/all and "m:120" becomes
            // /library/metadata/120/children. The key is URL-encoded.
            folderId == "0" -> "/library/sections"
            folderId.startsWith("s:") -> "/library/sections/" + enc(folderId.removePrefix("s:")) + "/all"
            folderId.startsWith("m:") -> "/library/metadata/" + enc(folderId.removePrefix("m:")) + "/children"
            else -> throw IOException("This folder is not known.")
        }
        val mc = get(src, path)
        // The top level reads Directory entries and turns them into "s:" folders. Deeper levels
        // read Metadata through entryOf.
        val entries = if (folderId == "0") {
            (mc["Directory"] as? JsonArray ?: emptyList()).mapNotNull { el ->
                val d = el as? JsonObject ?: return@mapNotNull null
                val key = str(d, "key") ?: return@mapNotNull null
                LocalEntry("s:" + key, str(d, "title") ?: return@mapNotNull null, true)
            }
        } else (mc["Metadata"] as? JsonArray ?: emptyList())
            .mapNotNull { el -> entryOf(b, src.password, el as? JsonObject ?: return@mapNotNull null) }
        // Uses totalSize when the server sends it, otherwise the count of parsed entries, which
        // leaves out items that were skipped.
        return LocalListing(entries, (mc["totalSize"] as? JsonPrimitive)?.intOrNull ?: entries.size)
    }

    /**
     * Returns null without a ratingKey or a title, and for a playable item also when the first
     * Media's first Part has no key.
     */
    internal fun entryOf(b: String, token: String, o: JsonObject): LocalEntry? {
        val key = str(o, "ratingKey") ?: return null
        val type = str(o, "type") ?: ""
        var title = str(o, "title") ?: return null
        // The token goes into the query string, URL-encoded, so the thumbnail URL works without
        // request headers.
        val thumb = str(o, "thumb")?.let { "$b$it?X-Plex-Token=${enc(token)}" }
        // Container types become "m:" folders. leafCount is used first and childCount only as a
        // fallback.
        if (type in setOf("show", "season", "artist", "album", "collection")) {
            val leaves = (o["leafCount"] as? JsonPrimitive)?.intOrNull
                ?: (o["childCount"] as? JsonPrimitive)?.intOrNull
            return LocalEntry("m:" + key, title, true, childCount = leaves, thumbUrl = thumb)
        }
        if (type == "episode") {
            val s = (o["parentIndex"] as? JsonPrimitive)?.intOrNull
            val e = (o["index"] as? JsonPrimitive)?.intOrNull
            // Example: parentIndex 2, index 5 and title "Pilot" give "S02E05  Pilot".
            if (s != null && e != null) title = "S%02dE%02d  %s".format(s, e, title)
        } else if (type == "track") {
            val t = (o["index"] as? JsonPrimitive)?.intOrNull
            // Example: index 3 gives "3. " before the title.
            if (t != null) title = "%d. %s".format(t, title)
        }
        // A movie with year 1995 gets " (1995)" appended.
        if (type == "movie") {
            (o["year"] as? JsonPrimitive)?.intOrNull?.let { title += " ($it)" }
        }
        val media = (o["Media"] as? JsonArray)?.firstOrNull() as? JsonObject
        val part = (media?.get("Part") as? JsonArray)?.firstOrNull() as? JsonObject
            ?: return null
        val partKey = str(part, "key") ?: return null
        // Tracks map to audio, photos to image, and every other type to video.
        val kind = when (type) { "track" -> "audio"; "photo" -> "image"; else -> "video" }
        // The url is the base plus the part key, with no token; tokenFor can find it later. A
        // duration of 5400000 ms becomes 5400 seconds.
        return LocalEntry(
            "m:" + key, title, false,
            url = "$b$partKey",
            sizeBytes = (part["size"] as? JsonPrimitive)?.longOrNull,
            durationSecs = (o["duration"] as? JsonPrimitive)?.longOrNull?.let { (it / 1000).toInt() },
            thumbUrl = thumb, media = kind)
    }

    /** Token of the Plex source whose address the URL starts with. */
    fun tokenFor(url: String, sources: List<LocalSource>): String? = sources
        .firstOrNull { it.kind == "plex" && it.host.isNotBlank()
            && url.startsWith(it.host.trim().trimEnd('/') + "/") }
        ?.password?.takeIf { it.isNotEmpty() }
}
