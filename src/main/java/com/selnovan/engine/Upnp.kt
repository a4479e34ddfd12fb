package com.selnovan.engine

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException

/**
 * A UPnP/DLNA media-server client for servers on the home network.
 *
 * Every step here is plain HTTP. SSDP discovery over UDP multicast does not
 * reach across the internet: a server is found on your LAN, or not at all.
 */
object Upnp {

    private const val SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:1"

    // ── Discovery ──────────────────────────────────────────────────────────

    /**
     * Find MediaServer devices with an SSDP M-SEARCH. Returns the set of
     * `LOCATION` description URLs, which can then be [describe]d.
     *
     * Where multicast does not get through, [describeByAddress] takes the
     * address directly.
     */
    fun discover(waitMs: Int = 3000): List<String> {
        val found = linkedSetOf<String>()
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 500
                val request = buildString {
                    append("M-SEARCH * HTTP/1.1\r\n")
                    append("HOST: 239.255.255.250:1900\r\n")
                    append("MAN: \"ssdp:discover\"\r\n")
                    append("MX: 2\r\n")
                    append("ST: urn:schemas-upnp-org:device:MediaServer:1\r\n")
                    append("\r\n")
                }.toByteArray()
                val group = InetAddress.getByName("239.255.255.250")
                // Sent twice: a single UDP search is easy to lose.
                repeat(2) {
                    socket.send(DatagramPacket(request, request.size, InetSocketAddress(group, 1900)))
                }
                val deadline = System.currentTimeMillis() + waitMs
                val buffer = ByteArray(2048)
                while (System.currentTimeMillis() < deadline) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        val text = String(packet.data, 0, packet.length)
                        val location = text.lineSequence()
                            .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                            ?.substringAfter(':')?.trim()
                        // A device could answer with an address off the LAN; never follow that.
                        if (location != null && runCatching { HomeNetwork.requirePrivate(location) }.isSuccess) {
                            found += location
                        }
                    } catch (_: SocketTimeoutException) {
                        // One quiet interval is normal.
                    }
                }
            }
        } catch (_: IOException) {
            // Network trouble ends the search; keep what was found.
        }
        return found.toList()
    }

    // ── Describe ───────────────────────────────────────────────────────────

    /** Read a device description and locate its ContentDirectory service. */
    fun describe(descriptionUrl: String): LocalSource {
        HomeNetwork.requirePrivate(descriptionUrl)
        val xml = parseXml(httpGet(descriptionUrl))
        val device = firstByLocalName(xml.documentElement, "device")
            ?: throw IOException("This device did not describe itself as a media server.")
        val name = childText(device, "friendlyName") ?: URI(descriptionUrl).host

        // Control URLs in a description can be relative; resolve them against
        // the base, or the description URL when there is none.
        val base = childText(xml.documentElement, "URLBase") ?: descriptionUrl
        val services = allByLocalName(device, "service")
        val contentDir = services.firstOrNull {
            (childText(it, "serviceType") ?: "").contains("ContentDirectory")
        }

        val control = contentDir?.let { childText(it, "controlURL") }
            ?: throw IOException("This device does not share videos (no media server service).")
        val controlUrl = URI(base).resolve(control).toString()
        HomeNetwork.requirePrivate(controlUrl)

        val id = "local-" + Integer.toHexString(descriptionUrl.hashCode())
        return LocalSource(id, name, descriptionUrl, controlUrl)
    }

    /**
     * Describe a server from an address you typed. Accepts ANY of:
     *   - a full description URL   (http://192.168.1.20:32469/DeviceDescription.xml)
     *   - a base URL               (http://192.168.1.20:32469/)
     *   - a bare IP or ip:port     (192.168.1.20 , 192.168.1.20:32469)
     */
    fun describeByAddress(input: String): LocalSource {
        val raw = input.trim()
        if (raw.isEmpty()) throw IOException("Type the address of the device, for example 192.168.1.20:8200")

        val withScheme = if (raw.startsWith("http", ignoreCase = true)) raw else "http://$raw"
        // Refuse a non-private address before even trying it.
        HomeNetwork.requirePrivate(withScheme)

        // Already a full description document.
        if (withScheme.lowercase().substringBefore('?').endsWith(".xml")) {
            return describe(withScheme)
        }

        // Otherwise probe the usual description paths.
        val base = withScheme.trimEnd('/')
        val candidates = listOf(
            "/rootDesc.xml",
            "/DeviceDescription.xml",
            "/description.xml",
            "/dmr/DeviceDescription.xml",
            "/upnp/description.xml",
            "/desc/device.xml",
        )
        for (path in candidates) {
            try {
                return describe(base + path)
            } catch (_: IOException) {
                // Try the next likely path.
            } catch (_: SAXException) {
                // The response was not a description document.
            }
        }
        throw IOException(
            "Could not find a media server at that address. " +
                "Check that media sharing is switched on and the address is right.",
        )
    }

    // ── Browse ─────────────────────────────────────────────────────────────

    /** Browse one folder; the root is objectId "0". */
    fun browse(source: LocalSource, folderId: String = "0", start: Int = 0, count: Int = 200): LocalListing {
        HomeNetwork.requirePrivate(source.controlUrl)

        val body = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
<s:Body><u:Browse xmlns:u="$SERVICE"><ObjectID>${escape(folderId)}</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>$start</StartingIndex><RequestedCount>$count</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>"""

        val response = parseXml(
            httpPost(source.controlUrl, body, "\"$SERVICE#Browse\""),
        )
        val result = firstByLocalName(response.documentElement, "Result")?.textContent ?: ""
        val totalText = firstByLocalName(response.documentElement, "TotalMatches")?.textContent?.trim()
        val total = totalText?.toIntOrNull() ?: 0
        return LocalListing(parseDidl(result, source.controlUrl), total)
    }

    /**
     * Parse the DIDL-Lite document a server returns. Namespace-aware, and
     * tolerant of the dc:/upnp: prefixes.
     */
    fun parseDidl(didl: String, baseUrl: String = ""): List<LocalEntry> {
        if (didl.isBlank()) return emptyList()
        val root = parseXml(didl.toByteArray()).documentElement
        val out = mutableListOf<LocalEntry>()

        var node = root.firstChild
        while (node != null) {
            if (node is Element) {
                val local = node.localName ?: node.tagName.substringAfter(':')
                if (local == "container" || local == "item") {
                    val id = node.getAttribute("id")
                    val title = childText(node, "title") ?: id
                    if (local == "container") {
                        val childCount = node.getAttribute("childCount").toIntOrNull()
                        out += LocalEntry(
                            id = id, title = title, isFolder = true,
                            childCount = childCount,
                            thumbUrl = childText(node, "albumArtURI")?.let { resolve(baseUrl, it) },
                        )
                    } else {
                        val upnpClass = childText(node, "class") ?: ""
                        val kind = when {
                            "videoItem" in upnpClass -> "video"
                            "audioItem" in upnpClass -> "audio"
                            "imageItem" in upnpClass -> "image"
                            else -> "other"
                        }
                        // The playable URI is the first <res> that holds an http URL.
                        val resources = allByLocalName(node, "res")
                        val res = resources.firstOrNull { it.textContent.trim().startsWith("http") }
                        if (res != null) {
                            val protocolInfo = res.getAttribute("protocolInfo")
                            val mime = protocolInfo.split(':').getOrNull(2)
                                ?.takeIf { it.isNotBlank() && it != "*" }
                            out += LocalEntry(
                                id = id, title = title, isFolder = false,
                                url = res.textContent.trim(),
                                mime = mime,
                                sizeBytes = res.getAttribute("size").toLongOrNull(),
                                durationSecs = parseDuration(res.getAttribute("duration")),
                                thumbUrl = (childText(node, "albumArtURI"))?.let { resolve(baseUrl, it) },
                                media = kind,
                            )
                        }
                    }
                }
            }
            node = node.nextSibling
        }
        return out.sortedWith(compareBy({ !it.isFolder }, { it.title.lowercase() }))
    }

    /** Duration text in three parts (hours, minutes, seconds) → seconds, or null. */
    fun parseDuration(text: String?): Int? {
        val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val parts = t.substringBefore('.').split(':')
        if (parts.size != 3) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val s = parts[2].toIntOrNull() ?: return null
        return h * 3600 + m * 60 + s
    }

    private fun resolve(base: String, link: String): String =
        if (link.startsWith("http")) link
        else runCatching { URI(base).resolve(link).toString() }.getOrDefault(link)

    // Escapes the XML markup characters of a value.
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // ── XML helpers (namespace-agnostic, since device namespaces are sloppy) ──

    private fun parseXml(bytes: ByteArray): Document {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // No DOCTYPE, no external entities: XXE is off the table.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.isXIncludeAware = false }
        runCatching { factory.isExpandEntityReferences = false }
        return factory.newDocumentBuilder().parse(bytes.inputStream())
    }

    private fun localName(e: Element) = e.localName ?: e.tagName.substringAfter(':')
    private fun firstByLocalName(root: Element, name: String): Element? = allByLocalName(root, name).firstOrNull()
    private fun allByLocalName(root: Element, name: String): List<Element> {
        val out = mutableListOf<Element>()
        if (localName(root) == name) out += root
        fun walk(e: Element) {
            var n = e.firstChild
            while (n != null) {
                if (n is Element) { if (localName(n) == name) out += n; walk(n) }
                n = n.nextSibling
            }
        }
        walk(root)
        return out
    }
    private fun childText(parent: Element, name: String): String? {
        var n: Node? = parent.firstChild
        while (n != null) {
            if (n is Element && localName(n) == name) return n.textContent.trim().takeIf { it.isNotEmpty() }
            n = n.nextSibling
        }
        return null
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private fun httpGet(url: String): ByteArray {
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 8000
        }
        try {
            if (conn.responseCode !in 200..299) throw IOException("The device answered HTTP ${conn.responseCode}.")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    private fun httpPost(url: String, body: String, soapAction: String): ByteArray {
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 15000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            setRequestProperty("SOAPACTION", soapAction)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            if (conn.responseCode !in 200..299) {
                throw IOException("The device answered HTTP ${conn.responseCode} when listing a folder.")
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
