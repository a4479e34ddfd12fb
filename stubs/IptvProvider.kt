// Stands in for a user's IPTV provider: the Xtream Codes API (player_api.php), an M3U playlist (get.php) and the
// stream files, from data/iptv-catalog.json. The media were made once with:
// ffmpeg -f lavfi -i testsrc=size=160x90:rate=10:duration=3 -f lavfi -i sine=frequency=440:duration=3 -c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 40k -c:a aac -b:a 24k -ac 1 -ar 22050 -f mpegts clip.ts
// ffmpeg -f lavfi -i color=c=0x3366cc:size=64x48 -frames:v 1 picture.png
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object IptvProvider {
    const val USER = "demo"
    const val PASS = "demo"

    /** Starts the stand-in once per JVM on a free port; returns its base URL without a trailing slash. */
    fun start(): String = startOnce("stubs.iptv.url", 0) { s, base -> Panel(base).serve(s) }
}

private class Panel(val base: String) {
    val db = readJson("iptv-catalog.json").jsonObject
    val clip = File(stubData, "clip.ts").readBytes()
    val tz: ZoneId = ZoneId.of(db.s("timezone"))
    val time: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(tz)
    val live = db.rows("live")
    val movies = db.rows("movies")
    val series = db.rows("series")
    val episodes = series.associate { sr -> sr.s("id") to seasons(sr) }
    val ids = mapOf(
        "live" to live.map { it.s("id") }.toSet(), "movie" to movies.map { it.s("id") }.toSet(),
        "series" to episodes.values.flatMap { it.flatten() }.map { it.first }.toSet(),
    )

    fun JsonObject.s(k: String): String = get(k)?.jsonPrimitive?.contentOrNull ?: ""
    fun JsonObject.rows(k: String) = get(k)!!.jsonArray.map { it.jsonObject }
    fun logo(id: String) = "$base/logo/$id.png"
    fun b64(t: String) = Base64.getEncoder().encodeToString(t.toByteArray())

    /** Episodes by season: (id, title), the id made of series id, season and number. */
    fun seasons(sr: JsonObject) = sr["seasons"]!!.jsonArray.mapIndexed { si, season ->
        season.jsonArray.mapIndexed { ei, t -> "%s%02d%02d".format(sr.s("id"), si + 1, ei + 1) to t.jsonPrimitive.content }
    }

    fun account(u: String?, p: String?) = db.rows("accounts").firstOrNull { it.s("username") == u && it.s("password") == p }

    fun serve(s: HttpServer) {
        s.route("/player_api.php") { ex ->
            val q = ex.query()
            val acc = account(q["username"], q["password"])
            ex.json(if (acc == null) buildJsonObject { putJsonObject("user_info") { put("auth", 0) } } else api(acc, q))
        }
        s.route("/get.php") { ex ->
            val q = ex.query()
            if (account(q["username"], q["password"]) == null) return@route ex.send(401)
            val ext = if (q["output"] == "m3u8" || q["output"] == "hls") "m3u8" else "ts"
            val cats = db["live_categories"]!!.jsonObject
            val text = buildString {
                append("#EXTM3U\n")
                live.forEach {
                    append("#EXTINF:-1 tvg-id=\"${it.s("epg")}\" tvg-name=\"${it.s("name")}\" tvg-logo=\"${logo(it.s("id"))}\" ")
                    append("group-title=\"${cats[it.s("cat")]!!.jsonPrimitive.content}\",${it.s("name")}\n")
                    append("$base/live/${q["username"]}/${q["password"]}/${it.s("id")}.$ext\n")
                }
            }
            ex.send(200, text.toByteArray(), "audio/x-mpegurl")
        }
        // Every logo, cover and backdrop URL gets the same picture, whatever channel or title it
        // names, unlike a real provider, which sends each item's own image.
        s.route("/logo/") { it.send(200, picture, "image/png") }
        for (kind in ids.keys) s.route("/$kind/") { ex -> stream(ex, kind) }
    }

    fun api(acc: JsonObject, q: Map<String, String>): JsonElement {
        fun List<JsonObject>.inCategory() = q["category_id"]?.let { c -> filter { it.s("cat") == c } } ?: this
        return when (q["action"]) {
            null -> accountInfo(acc)
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                JsonArray(db[q["action"]!!.removePrefix("get_")]!!.jsonObject.map { (id, name) ->
                    buildJsonObject { put("category_id", id); put("category_name", name); put("parent_id", 0) }
                })
            "get_live_streams" -> JsonArray(live.inCategory().map { ch ->
                buildJsonObject {
                    put("num", live.indexOf(ch) + 1); put("name", ch.s("name")); put("stream_type", "live")
                    put("stream_id", ch.s("id").toInt()); put("stream_icon", logo(ch.s("id")))
                    put("epg_channel_id", ch.s("epg").ifEmpty { null }); put("category_id", ch.s("cat"))
                    put("is_adult", if (ch.s("adult") == "true") "1" else "0"); put("tv_archive", 0); put("direct_source", "")
                }
            })
            "get_vod_streams" -> JsonArray(movies.inCategory().map { mv ->
                buildJsonObject {
                    put("num", movies.indexOf(mv) + 1); put("name", mv.s("name")); put("stream_type", "movie")
                    put("stream_id", mv.s("id").toInt()); put("stream_icon", logo(mv.s("id"))); put("rating", mv.s("rating"))
                    put("added", mv.s("added")); put("category_id", mv.s("cat")); put("container_extension", "mp4")
                }
            })
            "get_series" -> JsonArray(series.inCategory().map { sr ->
                buildJsonObject {
                    put("num", series.indexOf(sr) + 1); put("name", sr.s("name")); put("series_id", sr.s("id").toInt())
                    put("cover", logo(sr.s("id"))); put("plot", sr.s("plot")); put("genre", sr.s("genre"))
                    put("releaseDate", sr.s("date")); put("last_modified", sr.s("added")); put("rating", sr.s("rating"))
                    put("category_id", sr.s("cat"))
                }
            })
            "get_vod_info" -> movies.firstOrNull { it.s("id") == q["vod_id"] }?.let(::vodInfo) ?: JsonArray(emptyList())
            "get_series_info" -> series.firstOrNull { it.s("id") == q["series_id"] }?.let(::seriesInfo) ?: JsonArray(emptyList())
            "get_short_epg" -> shortEpg(live.firstOrNull { it.s("id") == q["stream_id"] }, q["limit"]?.toIntOrNull() ?: 4)
            else -> JsonArray(emptyList())
        }
    }

    fun accountInfo(acc: JsonObject) = buildJsonObject {
        putJsonObject("user_info") {
            for (k in listOf("username", "password", "status", "exp_date", "is_trial", "max_connections")) put(k, acc.s(k))
            // active_cons stays "0" because this stub keeps no count of open streams, unlike a
            // real panel, which reports how many the account has open.
            put("auth", 1); put("active_cons", "0")
            putJsonArray("allowed_output_formats") { add(JsonPrimitive("m3u8")); add(JsonPrimitive("ts")) }
        }
        val now = Instant.now()
        putJsonObject("server_info") {
            put("url", "127.0.0.1"); put("port", base.substringAfterLast(':')); put("server_protocol", "http")
            put("timezone", tz.id); put("timestamp_now", now.epochSecond); put("time_now", time.format(now))
        }
    }

    fun details(o: JsonObject) = buildJsonObject {
        for (k in listOf("plot", "genre", "cast", "director", "rating")) put(k, o.s(k))
        putJsonArray("backdrop_path") { add(JsonPrimitive(logo(o.s("id")))) }
    }

    fun vodInfo(mv: JsonObject) = buildJsonObject {
        put("info", JsonObject(details(mv) + buildJsonObject {
            put("movie_image", logo(mv.s("id"))); put("releasedate", mv.s("date")); put("duration_secs", mv.s("secs").toInt())
            putJsonObject("video") { put("width", 160); put("height", 90); put("codec_name", "h264") }
            putJsonObject("audio") { put("channels", 1); put("codec_name", "aac") }
        }))
        putJsonObject("movie_data") {
            put("stream_id", mv.s("id").toInt()); put("name", mv.s("name")); put("category_id", mv.s("cat"))
            put("added", mv.s("added")); put("container_extension", "mp4")
        }
    }

    fun seriesInfo(sr: JsonObject) = buildJsonObject {
        val seasons = episodes[sr.s("id")]!!
        val title = sr.s("name").substringAfter(" - ").substringBefore(" (")
        putJsonArray("seasons") {
            seasons.forEachIndexed { i, eps ->
                add(buildJsonObject { put("season_number", i + 1); put("name", "Season ${i + 1}"); put("episode_count", eps.size) })
            }
        }
        put("info", JsonObject(details(sr) + buildJsonObject {
            put("name", sr.s("name")); put("cover", logo(sr.s("id"))); put("releaseDate", sr.s("date"))
        }))
        putJsonObject("episodes") {
            seasons.forEachIndexed { i, eps ->
                put("${i + 1}", JsonArray(eps.mapIndexed { n, (id, t) ->
                    buildJsonObject {
                        put("id", id); put("episode_num", n + 1); put("season", i + 1); put("container_extension", "mp4")
                        put("title", "%s - S%02dE%02d - %s".format(title, i + 1, n + 1, t))
                        putJsonObject("info") {
                            put("duration_secs", sr.s("secs").toInt()); put("movie_image", logo(sr.s("id")))
                            put("plot", "$t: season ${i + 1}, episode ${n + 1} of $title.")
                        }
                    }
                }))
            }
        }
    }

    /** Programmes in half-hour slots from the channel's show list, starting with the one on now. */
    fun shortEpg(ch: JsonObject?, limit: Int) = buildJsonObject {
        val shows = ch?.get("shows")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val slot = Instant.now().epochSecond / 1800
        putJsonArray("epg_listings") {
            if (ch != null && shows.isNotEmpty()) for (k in slot until slot + limit) {
                val title = shows[(k % shows.size).toInt()]
                val channel = ch.s("name").substringAfterLast('|').substringAfter(": ").trim()
                val (from, to) = k * 1800 to k * 1800 + 1800
                add(buildJsonObject {
                    put("id", "${ch.s("id")}$k"); put("epg_id", "1"); put("channel_id", ch.s("epg")); put("lang", "en")
                    put("title", b64(title)); put("description", b64("$title on $channel."))
                    put("start", time.format(Instant.ofEpochSecond(from))); put("end", time.format(Instant.ofEpochSecond(to)))
                    put("start_timestamp", "$from"); put("stop_timestamp", "$to")
                })
            }
        }
    }

    /** /<kind>/<user>/<pass>/<id>.<ext>: an HLS playlist for live .m3u8, otherwise the clip (with byte ranges). */
    fun stream(ex: HttpExchange, kind: String) {
        val p = ex.requestURI.path.split('/')
        if (p.size != 5 || account(p[2], p[3]) == null) return ex.send(403)
        val id = p[4].substringBeforeLast('.')
        if (id !in ids[kind]!!) return ex.send(404)
        if (kind == "live" && p[4].endsWith(".m3u8")) {
            // A real live channel's playlist keeps growing and has no #EXT-X-ENDLIST. This one is
            // a single 3-second segment with the end tag, so under the HLS rules a player treats
            // the channel as a finished three-second recording.
            val hls = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                "#EXTINF:3.0,\n$id.ts\n#EXT-X-ENDLIST\n"
            return ex.send(200, hls.toByteArray(), "application/vnd.apple.mpegurl")
        }
        // Every live, movie and episode id gets the same MPEG-TS clip, whatever extension the path
        // carries. A real provider sends each stream's own media.
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val r = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
            ?: return ex.send(200, clip, "video/mp2t")
        val (a, b) = r.destructured
        val from = if (a.isEmpty()) maxOf(0, clip.size - (b.toIntOrNull() ?: 0)) else a.toInt()
        val to = if (a.isEmpty() || b.isEmpty()) clip.size - 1 else minOf(b.toInt(), clip.size - 1)
        if (from > to) {
            ex.responseHeaders.set("Content-Range", "bytes */${clip.size}")
            return ex.send(416)
        }
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${clip.size}")
        ex.send(206, clip.copyOfRange(from, to + 1), "video/mp2t")
    }
}
