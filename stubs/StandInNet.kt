// Stand-in for the internet the engine calls by fixed address: one local server answering for each service's host,
// reached through a URL handler factory, and coil's image loader for the pictures the program draws. Also the
// speed-test downloads and the screensaver pictures.
package stubs

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.serviceLoaderEnabled
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient

object StandInNet {
    private const val PROP = "stubs.standin.net"

    init {
        // Coil fetches over OkHttp, which the URL handlers do not reach; once per class loader, as coil's singleton is.
        // It decodes with BitmapFactory, which Robolectric's default graphics draw (its ImageDecoder does not).
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val r = chain.request()
            chain.proceed(r.newBuilder().url(localUrl(r.url.toString()) ?: r.url.toString()).build())
        }.build()
        SingletonImageLoader.setUnsafe {
            ImageLoader.Builder(it).serviceLoaderEnabled(false).components {
                add(OkHttpNetworkFetcherFactory(client))
                add(BitmapFactoryDecoder.Factory())
            }.build()
        }
    }

    /** The server's base URL, once [install] ran in any class loader of this JVM. */
    val base: String get() = System.getProperty(PROP) ?: error("StandInNet.install() was not called")

    private val areas: List<Pair<String, (Req) -> Unit>> = listOf(
        "api.radio-browser.info" to StandInMedia::radio, "itunes.apple.com" to StandInMedia::itunes,
        "librivox.org" to StandInMedia::librivox, "archive.org" to StandInMedia::archive,
        "plex.tv" to StandInHome::plexTv, "googleapis.com" to StandInCloud::google,
        "www.google.com" to StandInCloud::googleDevice, "dropbox.com" to StandInCloud::dropboxWeb,
        "dropboxapi.com" to StandInCloud::dropbox, "wikimedia.org" to ::pictures, "nasa.gov" to ::pictures,
        "speed.cloudflare.com" to ::speed, "proof.ovh.net" to ::speed,
    )

    private fun area(host: String) = areas.firstOrNull { host == it.first || host.endsWith("." + it.first) }?.second

    /** Starts the server and routes the stand-in hosts to it; once per JVM, whatever the class loader. */
    fun install(): String = synchronized(System.getProperties()) {
        System.getProperty(PROP)?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-net").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        // URLs made before the factory keep the JDK's own handlers; URL(context, spec) reuses them.
        val plain = URL("http://127.0.0.1/")
        val tls = URL("https://127.0.0.1/")
        URL.setURLStreamHandlerFactory { p -> if (p == "http" || p == "https") Route(plain, tls, p == "https") else null }
        System.setProperty(PROP, url)
        url
    }

    /** The server's address for a URL on a stand-in host (e.g. for an OkHttp interceptor), else null. */
    fun localUrl(url: String): String? {
        val m = Regex("(?i)https?://([^/:?#]+)(?::\\d+)?(.*)").matchEntire(url) ?: return null
        val host = m.groupValues[1].lowercase()
        if (area(host) == null) return null
        return "$base/$host" + m.groupValues[2].let { if (it.startsWith("/")) it else "/$it" }
    }

    private class Route(val plain: URL, val tls: URL, val https: Boolean) : URLStreamHandler() {
        private fun target(u: URL) = (localUrl(u.toString()) ?: u.toString()).let { URL(if (it.startsWith("https")) tls else plain, it) }
        override fun openConnection(u: URL): URLConnection = target(u).openConnection()
        override fun openConnection(u: URL, p: Proxy): URLConnection = target(u).openConnection(p)
        override fun getDefaultPort() = if (https) 443 else 80
        // No name lookups for URL equality, as the JDK's handler would do.
        override fun equals(u1: URL, u2: URL) = u1.toExternalForm() == u2.toExternalForm()
        override fun hashCode(u: URL) = u.toExternalForm().hashCode()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val first = path.removePrefix("/").substringBefore('/')
        val routed = if (first.contains('.')) area(first) else null
        val r = if (routed != null) Req(ex, first, path.substring(first.length + 1).ifEmpty { "/" }) else Req(ex, null, path)
        try {
            when {
                routed != null -> routed(r)
                r.seg(0) == "media" -> r.file(if (path.endsWith(".png")) picture else clip, mimeOf(path))
                r.seg(0) == "img" -> r.file(picture, "image/png")
                r.seg(0) == "feeds" -> StandInMedia.feed(r)
                else -> StandInHome.serve(r)
            }
        } catch (e: Exception) {
            runCatching { r.send(500, e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    val clip: ByteArray by lazy { File("stubs/data/clip.ts").readBytes() }
    val picture: ByteArray by lazy { File("stubs/data/picture.png").readBytes() }
    const val CLIP_SECS = 3

    fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"; "jpg" -> "image/jpeg"; "mp3" -> "audio/mpeg"; "mp4" -> "video/mp4"; else -> "video/mp2t"
    }

    fun js(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
        is List<*> -> JsonArray(v.map(::js))
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // Speed test: cloudflare's __down?bytes=N and OVH's <N>Mb.dat / <N>Gb.dat files, zeros of that size.
    private fun speed(r: Req) {
        val ovh = Regex("/files/(\\d+)([MG])b\\.dat").matchEntire(r.path)
        val size = when {
            r.host == "speed.cloudflare.com" && r.path == "/__down" -> r.q("bytes")?.toLongOrNull() ?: return r.send(400)
            ovh != null -> ovh.groupValues[1].toLong() shl (if (ovh.groupValues[2] == "G") 30 else 20)
            else -> return r.send(404)
        }
        r.ex.responseHeaders.add("Content-Type", "application/octet-stream")
        r.ex.sendResponseHeaders(200, if (size == 0L) -1 else size)
        val zeros = ByteArray(65536)
        var left = size
        runCatching { r.ex.responseBody.use { out -> while (left > 0) { val n = minOf(left, 65536L).toInt(); out.write(zeros, 0, n); left -= n } } }
    }

    // Screensaver pictures: (file name, category or "nasa", width, height, colour).
    private val shots = listOf(
        listOf("Fjord_at_dawn.png", "Featured_pictures_of_landscapes", 4000, 2250, 0x3366AA),
        listOf("Desert_dunes.png", "Featured_pictures_of_landscapes", 3000, 1800, 0xD2A05A),
        listOf("Alpine_meadow.png", "Featured_pictures_of_landscapes", 2400, 1600, 0x4C9A2A),
        listOf("Lighthouse_portrait.png", "Featured_pictures_of_landscapes", 2000, 3000, 0xCCCCCC),
        listOf("Old_tram.png", "Featured_pictures_of_vehicles", 3000, 2000, 0x993322),
        listOf("Aurora_over_the_station.png", "nasa", 1920, 1080, 0x22AA66),
        listOf("Nebula_in_infrared.png", "nasa", 1920, 1080, 0x662288),
    )

    private fun pictures(r: Req) {
        val api = r.path == "/w/api.php" && r.q("action") == "query" && r.q("generator") == "categorymembers"
        val iw = r.q("iiurlwidth")?.toIntOrNull()
        when {
            api -> r.json(mapOf("batchcomplete" to "", "query" to mapOf("pages" to shots.withIndex()
                .filter { "Category:" + it.value[1] == r.q("gcmtitle") }.take(r.q("gcmlimit")?.toIntOrNull() ?: 10)
                .associate { (i, s) ->
                    val (w, h) = s[2] as Int to s[3] as Int
                    val tw = minOf(iw ?: w, w)
                    "${1000 + i}" to mapOf("title" to "File:${s[0]}", "imageinfo" to listOf(mapOf("thumbwidth" to tw,
                        "thumburl" to "https://upload.wikimedia.org/wikipedia/commons/thumb/${s[0]}/${tw}px-${s[0]}", "thumbheight" to h * tw / w)))
                })))
            r.host == "www.nasa.gov" && r.path.trimEnd('/') == "/feeds/iotd-feed" -> r.xml(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>NASA Image of the Day</title>" +
                    shots.filter { it[1] == "nasa" }.withIndex().joinToString("") { (i, s) ->
                        "<item><title>${esc((s[0] as String).removeSuffix(".png").replace('_', ' '))}</title>" +
                            "<pubDate>Mon, 0${6 - i} Jan 2025 12:00:00 +0000</pubDate><enclosure url=\"https://www.nasa.gov/wp-content/uploads/2025/01/${s[0]}\" type=\"image/png\" length=\"2000\"/></item>"
                    } + "<item><title>Launch replay</title><enclosure url=\"https://www.nasa.gov/wp-content/uploads/2025/01/launch.mp4\" type=\"video/mp4\" length=\"900000\"/></item></channel></rss>")
            else -> shots.firstOrNull { r.path.endsWith(it[0] as String) && r.method == "GET" }
                ?.let { r.file(solid(it[4] as Int), "image/png") } ?: r.send(404)
        }
    }

    /**
     * Every picture that is served, an original or a thumbnail of any width in its URL, is this
     * 160 by 90 solid PNG. Wikimedia Commons scales a thumbnail to the width its URL names.
     */
    private fun solid(rgb: Int): ByteArray {
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(rgb); fillRect(0, 0, 160, 90); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

/** One request: [host] is the original host of a routed request (null for the server's own paths). */
class Req(val ex: HttpExchange, val host: String?, val path: String) {
    val method: String get() = ex.requestMethod
    val segs = path.split('/').filter { it.isNotEmpty() }
    fun seg(i: Int) = segs.getOrNull(i)
    private fun parse(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val query = parse(ex.requestURI.rawQuery)
    fun q(k: String) = query.firstOrNull { it.first == k }?.second
    fun qs(k: String) = query.filter { it.first == k }.map { it.second }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val form: Map<String, String> by lazy { parse(String(body)).toMap() }
    fun h(k: String): String? = ex.requestHeaders.getFirst(k)

    fun send(code: Int, data: ByteArray = ByteArray(0), type: String = "text/plain; charset=utf-8") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.use { it.write(data) }
    }
    fun text(s: String, code: Int = 200) = send(code, s.toByteArray())
    fun json(v: Any?, code: Int = 200) = send(code, StandInNet.js(v).toString().toByteArray(), "application/json")
    fun xml(s: String, code: Int = 200) = send(code, s.toByteArray(), "text/xml; charset=utf-8")

    /** A file, honouring a "Range: bytes=a-b" request. */
    fun file(data: ByteArray, type: String) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        // Only the "bytes=a-b" form is matched here. A suffix range such as "bytes=-500" finds no
        // match and gets the whole file with 200, where an HTTP server would send the last 500
        // bytes.
        val m = Regex("bytes=(\\d+)-(\\d*)").find(h("Range") ?: "") ?: return send(200, data, type)
        val from = m.groupValues[1].toInt()
        val to = minOf(m.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, data.size - 1)
        if (from > to) return send(416)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${data.size}")
        send(206, data.copyOfRange(from, to + 1), type)
    }
}
