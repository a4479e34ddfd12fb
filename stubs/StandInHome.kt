// Stand-in for home-network media servers sharing one folder tree (WebDAV, UPnP/DLNA, a Plex server, Jellyfin)
// and for plex.tv's PIN link and server list.
package stubs

import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.StandInNet.CLIP_SECS
import stubs.StandInNet.base
import stubs.StandInNet.esc
import stubs.StandInNet.mimeOf

object StandInHome {
    const val DAV_USER = "dav"
    const val DAV_PASS = "secret"
    const val JELLYFIN_USER = "home"
    const val JELLYFIN_PASS = "jelly"
    const val PLEX_SERVER_TOKEN = "plex-server-token"
    private const val JF_SERVER = "f1e2d3c4b5a697887766554433221100"
    private const val JF_USER = "6b1ad4c4e8b14b2c9e2f4c1a7d3e5f01"

    private val files = listOf("Movies/Night Train.ts", "Movies/Harbour Lights.ts", "Series/Coast Guard/Season 1/Episode 1.ts",
        "Series/Coast Guard/Season 1/Episode 2.ts", "Pictures/Garden.png", "Pictures/Beach at dusk.png")
    /** Every folder and file; "" is the root. */
    private val nodes = (listOf("") + files.flatMap { f -> f.split('/').indices.map { f.split('/').take(it + 1).joinToString("/") } }).distinct()
    private fun kids(p: String) = nodes.filter { it.isNotEmpty() && it.substringBeforeLast('/', "") == p }.sortedBy { it.lowercase() }
    private fun isDir(p: String) = p !in files
    private fun name(p: String) = p.substringAfterLast('/')
    private fun title(p: String) = name(p).substringBeforeLast('.')
    private fun bytes(p: String) = if (p.endsWith(".png")) StandInNet.picture else StandInNet.clip
    private fun enc(p: String) = p.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    fun serve(r: Req) = when (r.seg(0)) {
        "webdav" -> webdav(r)
        "upnp" -> upnp(r)
        "library" -> plexServer(r)
        "jellyfin" -> jellyfin(r)
        else -> r.send(404)
    }

    // ── WebDAV at /webdav/, Basic auth ──
    private fun webdav(r: Req) {
        if (r.h("Authorization") != "Basic " + Base64.getEncoder().encodeToString("$DAV_USER:$DAV_PASS".toByteArray())) {
            r.ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"NAS\"")
            return r.send(401)
        }
        val p = r.segs.drop(1).joinToString("/")
        if (p !in nodes) return r.send(404)
        when {
            // Any Depth but 0 lists direct children only, so a missing header or Depth: infinity
            // yields one level, where WebDAV servers treat both as the whole subtree or refuse the
            // request.
            r.method == "PROPFIND" -> r.send(207, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">" +
                (listOf(p) + if (isDir(p) && r.h("Depth") != "0") kids(p) else emptyList()).joinToString("") { n ->
                    val props = if (isDir(n)) "<d:resourcetype><d:collection/></d:resourcetype>" else "<d:resourcetype/>" +
                        "<d:getcontenttype>${mimeOf(n)}</d:getcontenttype><d:getcontentlength>${bytes(n).size}</d:getcontentlength>"
                    "<d:response><d:href>/webdav/${enc(n)}${if (isDir(n) && n.isNotEmpty()) "/" else ""}</d:href><d:propstat><d:prop>" +
                        "<d:displayname>${esc(name(n))}</d:displayname>$props</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
                } + "</d:multistatus>").toByteArray(), "application/xml; charset=utf-8")
            r.method == "GET" && !isDir(p) -> r.file(bytes(p), mimeOf(p))
            else -> r.send(405)
        }
    }

    // ── UPnP/DLNA MediaServer: /upnp/description.xml, SOAP Browse at /upnp/control, files at /upnp/media/ ──
    private fun upnp(r: Req) {
        val p = r.segs.drop(2).joinToString("/")
        when {
            // This description lacks the specVersion, UDN and each service's SCPDURL and
            // eventSubURL that a UPnP device description carries, and the ConnectionManager
            // control URL /upnp/cm answers 404.
            r.path == "/upnp/description.xml" -> r.xml("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
                "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Living Room NAS</friendlyName><serviceList>" +
                listOf("ConnectionManager" to "cm", "ContentDirectory" to "control").joinToString("") { (s, u) ->
                    "<service><serviceType>urn:schemas-upnp-org:service:$s:1</serviceType><controlURL>/upnp/$u</controlURL></service>"
                } + "</serviceList></device></root>")
            r.path == "/upnp/control" && r.method == "POST" -> browse(r)
            r.seg(1) == "media" && p in files -> r.file(bytes(p), mimeOf(p))
            else -> r.send(404)
        }
    }

    private fun browse(r: Req) {
        val body = String(r.body)
        fun arg(k: String) = Regex("<$k>(.*?)</$k>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&amp;", "&")
        val id = arg("ObjectID") ?: ""
        val p = if (id == "0") "" else id
        if (p.isEmpty() && id != "0" || p !in nodes) return r.xml("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError><errorCode>701</errorCode>" +
            "</UPnPError></detail></s:Fault></s:Body></s:Envelope>", 500)
        // BrowseFlag, Filter and SortCriteria are not read, so a BrowseMetadata request gets the
        // object's children rather than the object itself, as a ContentDirectory would return.
        val all = kids(p)
        val start = arg("StartingIndex")?.toIntOrNull() ?: 0
        val count = arg("RequestedCount")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val shown = all.drop(start).take(count)
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + shown.joinToString("") { n ->
                val ids = "id=\"${esc(n)}\" parentID=\"${esc(n.substringBeforeLast('/', "0"))}\" restricted=\"1\""
                if (isDir(n)) "<container $ids childCount=\"${kids(n).size}\"><dc:title>${esc(name(n))}</dc:title>" +
                    "<upnp:class>object.container.storageFolder</upnp:class></container>"
                else "<item $ids><dc:title>${esc(title(n))}</dc:title><upnp:class>object.item." +
                    (if (n.endsWith(".png")) "imageItem.photo" else "videoItem") + "</upnp:class><res protocolInfo=\"http-get:*:${mimeOf(n)}:*\" " +
                    "size=\"${bytes(n).size}\"" + (if (n.endsWith(".png")) "" else " duration=\"0:00:%02d.000\"".format(CLIP_SECS)) +
                    ">${esc("$base/upnp/media/${enc(n)}")}</res></item>"
            } + "</DIDL-Lite>"
        r.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">" +
            "<Result>${esc(didl)}</Result><NumberReturned>${shown.size}</NumberReturned><TotalMatches>${all.size}</TotalMatches>" +
            "<UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>")
    }

    // ── Plex Media Server at the server's root (/library/...), X-Plex-Token checked ──
    private val sectionTypes = mapOf("Movies" to "movie", "Series" to "show", "Pictures" to "photo")
    private fun rk(p: String) = "${100 + nodes.indexOf(p)}"
    private fun byRk(k: String?) = nodes.getOrNull((k?.toIntOrNull() ?: 0) - 100)?.takeIf { it.isNotEmpty() }
    private val plexTokens = mutableSetOf(PLEX_SERVER_TOKEN)

    private fun plexServer(r: Req) {
        if ((r.h("X-Plex-Token") ?: r.q("X-Plex-Token")) !in synchronized(this) { plexTokens.toList() }) return r.send(401)
        val sections = kids("")
        val node = byRk(r.seg(2))
        fun container(l: List<String>) = r.json(mapOf("MediaContainer" to mapOf("size" to l.size, "totalSize" to l.size, "offset" to 0,
            "Metadata" to l.map(::plexMeta))))
        when {
            r.path == "/library/sections" -> r.json(mapOf("MediaContainer" to mapOf("size" to sections.size,
                "Directory" to sections.mapIndexed { i, s -> mapOf("key" to "${i + 1}", "type" to sectionTypes[s], "title" to s) })))
            // Every container lists all its items with offset 0, ignoring X-Plex-Container-Start
            // and X-Plex-Container-Size, which Plex honours for paging.
            r.seg(1) == "sections" && r.seg(3) == "all" -> sections.getOrNull((r.seg(2)?.toIntOrNull() ?: 0) - 1)
                ?.let { container(kids(it)) } ?: r.send(404)
            node == null -> r.send(404)
            r.seg(1) == "metadata" && r.seg(3) == "children" && isDir(node) -> container(kids(node))
            r.seg(1) == "metadata" && r.seg(3) == "thumb" -> r.file(StandInNet.picture, "image/png")
            r.seg(1) == "parts" && !isDir(node) -> r.file(bytes(node), mimeOf(node))
            else -> r.send(404)
        }
    }

    private fun plexMeta(p: String): Map<String, Any?> {
        val depth = p.count { it == '/' }
        val kind = sectionTypes[p.substringBefore('/')]
        val m = mutableMapOf<String, Any?>("ratingKey" to rk(p), "title" to title(p), "thumb" to "/library/metadata/${rk(p)}/thumb/1700000000",
            "index" to (Regex("\\d+").find(name(p))?.value?.toInt() ?: (kids(p.substringBeforeLast('/')).indexOf(p) + 1)))
        if (isDir(p)) return m + mapOf("type" to if (depth == 1) "show" else "season", "leafCount" to files.count { it.startsWith("$p/") })
        val type = mapOf("movie" to "movie", "show" to "episode", "photo" to "photo")[kind]
        if (type == "movie") m["year"] = 2018 + nodes.indexOf(p) % 5
        if (type == "episode") m["parentIndex"] = Regex("\\d+").find(name(p.substringBeforeLast('/')))?.value?.toInt()
        val ext = p.substringAfterLast('.')
        return m + mapOf("type" to type, "duration" to if (ext == "ts") CLIP_SECS * 1000 else null, "Media" to listOf(mapOf("Part" to
            listOf(mapOf("key" to "/library/parts/${rk(p)}/1700000000/file.$ext", "size" to bytes(p).size)))))
    }

    // ── plex.tv: PINs, the link page a user types the code into, the account's resources ──
    private class Pin(val id: Long, val code: String, val client: String, var token: String? = null)
    private val pins = mutableListOf<Pin>()

    @Synchronized
    fun plexTv(r: Req) {
        val client = r.h("X-Plex-Client-Identifier")
        fun pinJson(p: Pin, code: Int = 200) = r.json(mapOf("id" to p.id, "code" to p.code, "authToken" to p.token), code)
        when {
            r.path == "/api/v2/pins" && r.method == "POST" -> {
                if (client == null) return r.json(mapOf("errors" to listOf(mapOf("code" to 1000, "message" to "X-Plex-Client-Identifier is missing"))), 400)
                val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                // PINs never expire here, whereas plex.tv PINs expire after a set time.
                pinJson(Pin(2_000_000L + pins.size, code, client).also { pins += it }, 201)
            }
            r.seg(2) == "pins" && r.method == "GET" -> pins.find { "${it.id}" == r.seg(3) && it.client == client }
                ?.let { pinJson(it) } ?: r.json(mapOf("errors" to listOf(mapOf("code" to 1020, "message" to "Code not found or expired"))), 404)
            r.path == "/link" && r.method == "POST" -> {
                // Any POST with a matching unused code links it, standing for a signed-in user
                // entering it; plex.tv's link page needs that sign-in.
                val pin = pins.find { it.code.equals(r.form["code"] ?: r.q("code"), true) && it.token == null } ?: return r.text("That code is not valid.", 404)
                pin.token = "acct-" + UUID.randomUUID().toString().take(20)
                plexTokens += pin.token!!
                r.text("Selnovan is linked to your Plex account.")
            }
            r.path == "/api/v2/resources" -> {
                if (r.h("X-Plex-Token") !in pins.mapNotNull { it.token }) return r.send(401)
                fun conn(addr: String, port: Int, local: Boolean) = mapOf("protocol" to "http", "address" to addr, "port" to port, "local" to local)
                r.json(listOf(
                    mapOf("name" to "Living Room Plex", "provides" to "server", "accessToken" to PLEX_SERVER_TOKEN, "connections" to listOf(
                        conn("203.0.113.7", 32400, false), conn("127.0.0.1", base.substringAfterLast(':').toInt(), true))),
                    mapOf("name" to "Kitchen TV", "provides" to "client,player", "connections" to listOf(conn("192.168.1.40", 32500, true)))))
            }
            else -> r.send(404)
        }
    }

    // ── Jellyfin server under /jellyfin ──
    private val jfTokens = mutableSetOf<String>()
    private fun jfId(p: String) = "%032x".format(nodes.indexOf(p) + 1)
    private fun byJf(id: String?) = nodes.find { jfId(it).equals(id, true) }

    private fun jfItem(p: String): Map<String, Any?> {
        val depth = p.count { it == '/' }
        val top = p.substringBefore('/')
        val type = when {
            depth == 0 -> "CollectionFolder"
            isDir(p) -> if (depth == 1) "Series" else "Season"
            p.endsWith(".png") -> "Photo"
            top == "Movies" -> "Movie"
            else -> "Episode"
        }
        return mapOf("Name" to title(p), "Id" to jfId(p), "Type" to type, "IsFolder" to isDir(p),
            "CollectionType" to if (depth == 0) mapOf("Movies" to "movies", "Series" to "tvshows", "Pictures" to "photos")[top] else null,
            "ChildCount" to if (isDir(p)) kids(p).size else null,
            "MediaType" to if (isDir(p)) "Unknown" else if (type == "Photo") "Photo" else "Video",
            "RunTimeTicks" to if (isDir(p) || type == "Photo") null else CLIP_SECS * 10_000_000L,
            "ImageTags" to mapOf("Primary" to "c0ffee${nodes.indexOf(p)}")).filterValues { it != null }
    }

    private fun jellyfin(r: Req) {
        val s = r.segs.drop(1).map { it.lowercase() }
        val auth = r.h("X-Emby-Authorization") ?: r.h("Authorization") ?: ""
        val token = r.h("X-Emby-Token") ?: r.q("api_key")
            ?: Regex("Token=\"([^\"]+)\"").find(auth)?.groupValues?.get(1)
        val node = byJf(r.segs.getOrNull(2))
        when {
            s == listOf("system", "info", "public") -> r.json(mapOf("ServerName" to "Den Jellyfin", "Version" to "10.9.11", "Id" to JF_SERVER))
            s == listOf("users", "authenticatebyname") && r.method == "POST" -> {
                // Only the scheme word is checked, not the Client, Device, DeviceId and Version
                // fields that Jellyfin requires in this header.
                if (!auth.startsWith("MediaBrowser") && !auth.startsWith("Emby")) return r.text("Authorization header with MediaBrowser Client, Device, DeviceId, Version is missing.", 400)
                val o = runCatching { Json.parseToJsonElement(String(r.body)).jsonObject }.getOrNull() ?: return r.send(400)
                if (!o["Username"]?.jsonPrimitive?.content.equals(JELLYFIN_USER, true) || o["Pw"]?.jsonPrimitive?.content != JELLYFIN_PASS)
                    return r.text("Error processing request.", 401)
                val t = UUID.randomUUID().toString().replace("-", "")
                synchronized(jfTokens) { jfTokens += t }
                r.json(mapOf("User" to mapOf("Name" to JELLYFIN_USER, "Id" to JF_USER), "AccessToken" to t, "ServerId" to JF_SERVER))
            }
            s.getOrNull(0) == "items" && s.getOrNull(2) == "images" && node != null -> r.file(StandInNet.picture, "image/png")
            synchronized(jfTokens) { token !in jfTokens } -> r.text("Unauthorized", 401)
            s.getOrNull(0) == "users" && s.getOrNull(1) != JF_USER -> r.send(404)
            // Only ParentId, StartIndex and Limit are read; Recursive, IncludeItemTypes and
            // sorting are ignored, so a Recursive request still gets one level, unlike Jellyfin.
            s == listOf("items") || s.size == 3 && s[2] in setOf("items", "views") -> {
                val parent = r.q("ParentId")?.let { byJf(it) ?: return r.send(404) } ?: ""
                val l = kids(parent)
                val start = r.q("StartIndex")?.toIntOrNull() ?: 0
                r.json(mapOf("Items" to l.drop(start).take(r.q("Limit")?.toIntOrNull() ?: l.size).map(::jfItem),
                    "TotalRecordCount" to l.size, "StartIndex" to start))
            }
            node != null && !isDir(node) && (s[0] == "videos" && s.getOrNull(2)?.startsWith("stream") == true ||
                s[0] == "items" && s.getOrNull(2) == "download") -> r.file(bytes(node), mimeOf(node))
            else -> r.send(404)
        }
    }
}
