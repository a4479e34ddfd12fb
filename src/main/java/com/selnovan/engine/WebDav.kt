/*
 * Lists one WebDAV folder: browse sends a Depth 1 PROPFIND for a few properties, turns HTTP and
 * network failures into IOExceptions with readable messages, and hands the XML body to parse.
 * parse converts each response element into a LocalEntry and skips the requested folder itself. It
 * returns folders first, then files, each group by title ignoring case. parseText and parseHas
 * search an element's descendants depth-first by local name, so namespace prefixes do not matter.
 */
package com.selnovan.engine

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.UnknownHostException
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

object WebDav {
    /**
     * An empty username means no Authorization header is sent.
     */
    private fun auth(src: LocalSource): String? = if (src.username.isEmpty()) null
    else "Basic " + basicValue(src.username, src.password)

    fun rootId(src: LocalSource): String = src.host.trimEnd('/') + "/"

    fun browse(src: LocalSource, folderId: String): LocalListing {
        // The id "0" stands for the root. Any other id is an absolute URL built by parse.
        val url = if (folderId == "0") rootId(src) else folderId
        // If the URL cannot be parsed, or has no host, the result is null, which becomes an
        // IOException.
        val host = runCatching { URI(url).host }.getOrNull()
            ?: throw IOException("This is not a valid address.")
        HomeNetwork.requirePrivateHost(host)

        // Depth 1 limits the answer to the folder and its direct children.
        val headers = linkedMapOf(
            "Depth" to "1",
            "Content-Type" to "application/xml",
        )
        auth(src)?.let { headers["Authorization"] = it }

        val body = """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop>""" +
            "<d:displayname/><d:resourcetype/><d:getcontentlength/><d:getcontenttype/>" +
            "</d:prop></d:propfind>"

        try {
            val resp = RawHttp.request("PROPFIND", url, headers, body.toByteArray())
            // The specific statuses are checked before the generic 2xx test so they get their own
            // messages.
            if (resp.status == 401 || resp.status == 403)
                throw IOException("The NAS refused the username or password.")
            if (resp.status == 404)
                throw IOException("That folder was not found. Check the address.")
            if (resp.status !in 200..299)
                throw IOException("The NAS answered HTTP ${resp.status}. Check that WebDAV is switched on.")
            return LocalListing(parse(resp.body, URI(url)), 0)
        } catch (_: UnknownHostException) {
            throw IOException("Could not find that address on your network.")
        } catch (_: ConnectException) {
            throw IOException("Could not connect. Check the address and the port.")
        } catch (_: SocketTimeoutException) {
            throw IOException("The NAS did not answer in time.")
        }
    }

    fun parse(xml: ByteArray, base: URI): List<LocalEntry> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // Where the parser supports it, documents with a DOCTYPE are rejected. If the feature is
        // unsupported, the failure is ignored.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        val doc = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))
        val results = mutableListOf<LocalEntry>()
        // Only direct children of the root element are examined.
        val responses = doc.documentElement.childNodes
        val basePath = base.rawPath.trimEnd('/')

        for (i in 0 until responses.length) {
            val response = responses.item(i) as? Element ?: continue
            val href = parseText(response, "href") ?: continue
            // Spaces are escaped so that URI.resolve accepts hrefs sent unencoded.
            val url = base.resolve(href.replace(" ", "%20"))
            // A plus is escaped first so URLDecoder keeps it as a plus instead of turning it into
            // a space.
            val path = URLDecoder.decode(url.rawPath.replace("+", "%2B"), "UTF-8")
            // The listing includes the requested folder itself; skip it.
            if (path.trimEnd('/') == URLDecoder.decode(basePath.replace("+", "%2B"), "UTF-8").trimEnd('/')) continue

            val isFolder = parseHas(response, "collection")
            // The fallback is the last path segment, so "/dav/Movies/" gives "Movies".
            val title = parseText(response, "displayname") ?: path.trimEnd('/').substringAfterLast('/')
            if (title.isEmpty()) continue

            results += if (isFolder) {
                LocalEntry(
                    url.toString().trimEnd('/') + "/",
                    title, true,
                )
            } else {
                LocalEntry(
                    url.toString(), title, false, url.toString(),
                    mime = parseText(response, "getcontenttype"),
                    sizeBytes = parseText(response, "getcontentlength")?.toLongOrNull(),
                    media = MediaKinds.of(title),
                )
            }
        }

        // false sorts before true, so folders come first.
        return results.sortedWith(compareBy({ !it.isFolder }, { it.title.lowercase() }))
    }

    private fun parseText(element: Element, name: String): String? {
        var node: Node? = element.firstChild
        while (node != null) {
            if (node is Element) {
                // localName is null for nodes that were not parsed with namespaces, so the part
                // after the prefix is used.
                val local = node.localName ?: node.tagName.substringAfter(':')
                // The first match ends the search, even if its text is empty and null is returned.
                if (local == name) return node.textContent.trim().ifEmpty { null }
                parseText(node, name)?.let { return it }
            }
            node = node.nextSibling
        }
        return null
    }

    private fun parseHas(element: Element, name: String): Boolean {
        var node: Node? = element.firstChild
        while (node != null) {
            if (node is Element) {
                val local = node.localName ?: node.tagName.substringAfter(':')
                if (local == name || parseHas(node, name)) return true
            }
            node = node.nextSibling
        }
        return false
    }
}
