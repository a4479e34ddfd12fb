// Stands in for the maker's own server: the device registry (it refuses every invite and status),
// the update manifest with its APK (data/selnovan-<code>-<name>.apk, data/changelog.json) and the trending lists.
// APK made once with: aapt package -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F selnovan-2-2.0.apk
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object MakerServer {
    /** Starts the stand-in once per JVM; returns its base URL with a trailing slash. */
    fun start(port: Int = 8790): String = startOnce("stubs.maker.url", port) { s, base ->
        var forced = false
        val apkName = Regex("selnovan-(\\d+)-(.+)\\.apk")
        val (apk, m) = stubData.listFiles()!!.mapNotNull { f -> apkName.matchEntire(f.name)?.let { f to it } }
            .maxBy { it.second.groupValues[1].toInt() }
        val code = m.groupValues[1].toInt()
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val notes = readJson("changelog.json").jsonArray.filter { it.jsonObject["versionCode"]!!.jsonPrimitive.int <= code }
            .sortedByDescending { it.jsonObject["versionCode"]!!.jsonPrimitive.int }
        val trending = readJson("trending.json").jsonObject

        s.route("/v1/register") {
            it.requestBody.readBytes()
            it.json(buildJsonObject { put("ok", false); put("error", "invalid_code") })
        }
        s.route("/v1/status") { it.json(buildJsonObject { put("allowed", false) }) }
        s.route("/test/forced") { forced = it.query()["on"] != "false"; it.send(204) }
        s.route("/latest.json") {
            it.json(buildJsonObject {
                put("versionCode", code)
                put("versionName", m.groupValues[2])
                put("released", notes.firstOrNull { n -> n.jsonObject["versionCode"]!!.jsonPrimitive.int == code }
                    ?.jsonObject?.get("date")?.jsonPrimitive?.content ?: "")
                put("apkUrl", "$base/apk/${apk.name}")
                put("sha256", sha)
                put("sizeBytes", bytes.size)
                put("minVersionCode", if (forced) code else 1)
                put("changelog", JsonArray(notes))
            })
        }
        s.route("/apk/") {
            if (it.requestURI.path == "/apk/${apk.name}") it.send(200, bytes, "application/vnd.android.package-archive")
            else it.send(404)
        }
        s.route("/poster/") { it.send(200, picture, "image/png") }
        s.route("/v1/trending") { ex ->
            val q = ex.query()
            val list = q["list"] ?: "trending"
            val items = trending[q["kind"]]?.jsonObject?.get(list)?.jsonArray
            when {
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Install ")?.trim().isNullOrEmpty() -> ex.send(401)
                items == null -> ex.send(404)
                else -> ex.json(buildJsonObject {
                    put("list", list)
                    put("items", JsonArray(items.map { e ->
                        val (title, original, year) = e.jsonArray.map { v -> v.jsonPrimitive.content }
                        buildJsonObject {
                            put("title", title); put("original_title", original); put("year", year.toInt())
                            put("poster", "$base/poster/${title.lowercase().replace(Regex("[^a-z0-9]+"), "-")}.png")
                        }
                    }))
                })
            }
        }
    } + "/"
}

internal val stubData = File(System.getProperty("basedir", "."), "stubs/data")
internal val picture by lazy { File(stubData, "picture.png").readBytes() }

internal fun readJson(name: String): JsonElement = Json.parseToJsonElement(File(stubData, name).readText())

/** Starts a server on 127.0.0.1 once per JVM (the URL is kept in a System property, seen by every class loader). */
internal fun startOnce(key: String, port: Int, setup: (HttpServer, String) -> Unit): String =
    synchronized(System.getProperties()) {
        System.getProperty(key) ?: run {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val base = "http://127.0.0.1:${s.address.port}"
            setup(s, base)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread { s.start() }.apply { isDaemon = true; start(); join() }
            System.setProperty(key, base)
            base
        }
    }

internal fun HttpServer.route(path: String, handler: (HttpExchange) -> Unit) {
    createContext(path) { ex ->
        try { handler(ex) } catch (e: Exception) { runCatching { ex.send(500) } } finally { ex.close() }
    }
}

internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

internal fun HttpExchange.send(code: Int, body: ByteArray = ByteArray(0), type: String = "text/plain") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.json(body: JsonElement) = send(200, body.toString().toByteArray(), "application/json")
