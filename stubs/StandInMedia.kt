// Stand-in for the media directories: radio-browser.info stations, iTunes podcast search/charts and the shows' RSS
// feeds, the LibriVox audiobook feed and RSS, and archive.org's search, metadata, downloads and thumbnails.
package stubs

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import stubs.StandInNet.base
import stubs.StandInNet.esc

object StandInMedia {
    private val now = System.currentTimeMillis()
    private fun daysAgo(d: Int) = now - d * 86_400_000L
    private fun rfc822(ms: Long) = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
    private fun hms(s: Int) = "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    private fun secsOf(len: String) = len.split(':').fold(0.0) { a, p -> a * 60 + p.toDouble() }.toInt()
    private fun table(t: String) = t.trim().lines().map { it.split('|') }

    // ── radio-browser.info ── name|countrycode|country|languages|tags|bitrate|codec|clicks|votes|lastcheckok
    private val stations = table("""
Radio Nordlicht|DE|Germany|german|pop,rock|128|MP3|5400|320|1
Jazzwelle Berlin|DE|Germany|german,english|jazz,lounge|192|AAC|2100|410|1
Klassik Morgen|AT|Austria|german|classical|256|MP3|1500|150|1
Harbour FM|GB|The United Kingdom Of Great Britain And Northern Ireland|english|news,talk|96|AAC+|8800|900|1
Coastline Rock|US|The United States Of America|english|rock,80s|128|MP3|7600|700|1
Broken Signal Radio|US|The United States Of America|english|pop|64|MP3|9999|5|0
Radio Soleil|FR|France|french|pop,dance|128|MP3|4300|260|1
Onda Clásica|ES|Spain|spanish|classical|128|OGG|1200|90|1
Radio Skopje Hits|MK|North Macedonia|macedonian|pop,folk|128|MP3|800|60|1
Beograd Talk|RS|Serbia|serbian|news,talk|64|AAC|950|40|1
Tokyo Lounge|JP|Japan|japanese,english|jazz,lounge|320|MP3|3100|500|1
Nachrichten 24|CH|Switzerland|german,french|news|48|AAC+|2600|120|1""")

    // The directory's station count per tag (the stations above are a sample of it).
    private val tagCounts = ("pop 9100,rock 6400,news 5200,talk 3100,dance 2500,jazz 2100,classical 1900,80s 1800," +
        "folk 900,lounge 450,news/talk 400,indie 250").split(',').map { it.substringBefore(' ') to it.substringAfter(' ').toInt() }

    fun radio(r: Req) {
        val live = stations.withIndex().filter { it.value[9] == "1" || r.q("hidebroken") != "true" }
        fun <T> page(l: List<T>) = (if (r.q("reverse") == "true") l.reversed() else l)
            .drop(r.q("offset")?.toIntOrNull() ?: 0).take(r.q("limit")?.toIntOrNull() ?: 100_000)
        fun hit(k: String, vs: List<String>) = r.q(k).let { q ->
            q.isNullOrBlank() || vs.any { if (r.q(k + "Exact") == "true") it.equals(q, true) else it.contains(q, true) }
        }
        when (r.path) {
            "/json/stations/search" -> {
                val found = live.filter { (_, s) ->
                    hit("name", listOf(s[0])) && hit("language", s[3].split(',')) && hit("tag", s[4].split(',')) &&
                        r.q("countrycode").let { it.isNullOrBlank() || it.equals(s[1], true) }
                }
                // Every order other than name and votes is sorted by click count here. The real
                // radio-browser directory sorts by the field it is asked for, such as bitrate or
                // codec.
                val sorted = when (r.q("order") ?: "name") {
                    "name" -> found.sortedBy { it.value[0].lowercase() }
                    "votes" -> found.sortedBy { it.value[8].toInt() }
                    else -> found.sortedBy { it.value[7].toInt() }
                }
                r.json(page(sorted).map { (i, s) ->
                    val url = "$base/media/radio/${i + 1}.ts"
                    mapOf("stationuuid" to "9617a958-0601-11e8-ae97-52543be04c%02d".format(i + 1), "name" to s[0], "url_resolved" to url,
                        "favicon" to if (i % 4 == 3) "" else "$base/img/radio-${i + 1}.png", "countrycode" to s[1], "country" to s[2],
                        "tags" to s[4], "bitrate" to s[5].toInt(), "codec" to s[6])
                })
            }
            "/json/countries" -> r.json(page(live.groupBy { it.value[1] }.map { (cc, l) ->
                mapOf("name" to l[0].value[2], "iso_3166_1" to cc, "stationcount" to l.size)
            }.sortedBy { it["name"] as String }))
            "/json/tags" -> r.json(page(if (r.q("order") == "stationcount") tagCounts.sortedBy { it.second } else tagCounts.sortedBy { it.first })
                .map { mapOf("name" to it.first, "stationcount" to it.second) })
            else -> r.send(404)
        }
    }

    // ── iTunes podcasts ── id|name|artist|genre id|chart countries|chart score|episodes|about
    private val shows = table("""
1535809341|Morning Brief|Harbour Radio News|1489|us,gb,ca|980|12|The day's news in twenty minutes.
1200000002|Laugh Track Weekly|Nina & Otto|1303|us,gb,au|870|8|Two friends, one microphone & no script.
1200000003|Deep Space Notes|Observatory Club|1533|us,de,gb|760|10|Stars, probes and the people behind them.
1200000004|Küchengeschichte|Hanna Berger|1487|de,at,ch|640|6|Die Geschichte der Küche, Folge für Folge.
1200000005|Code & Coffee|Dev Morning|1318|us,de,fr|820|9|Software talk over breakfast.
1200000006|Les Petits Contes|Radio Mômes|1305|fr,ca,be|550|7|Des histoires pour s'endormir.""")
    private val topics = listOf("Tides and trains", "The long winter", "Small wonders", "Night shift", "Questions & answers")

    private fun showJson(s: List<String>) = mapOf("collectionId" to s[0].toLong(), "artistName" to s[2], "collectionName" to s[1],
        "feedUrl" to "$base/feeds/${s[0]}.xml", "artworkUrl600" to "$base/img/pod-${s[0]}.png")

    fun itunes(r: Req) {
        val opt = r.segs.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        when {
            r.path == "/search" -> {
                val words = r.q("term").orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                val l = shows.filter { s -> words.isNotEmpty() && words.all { "${s[1]} ${s[2]}".lowercase().contains(it) } }
                    .take(r.q("limit")?.toIntOrNull() ?: 50)
                r.json(mapOf("resultCount" to l.size, "results" to l.map(::showJson)))
            }
            r.path == "/lookup" -> {
                val l = r.q("id").orEmpty().split(',').mapNotNull { id -> shows.find { it[0] == id } }
                r.json(mapOf("resultCount" to l.size, "results" to l.map(::showJson)))
            }
            "toppodcasts" in opt && "json" in opt -> {
                val cc = r.segs.takeWhile { it != "rss" }.firstOrNull()
                val l = shows.filter { cc == null || cc in it[4].split(',') }.filter { opt["genre"] ?: it[3] == it[3] }
                    .sortedByDescending { it[5].toInt() }.take(opt["limit"]?.toIntOrNull() ?: 10)
                r.json(mapOf("feed" to mapOf("entry" to l.map { s -> mapOf("im:name" to mapOf("label" to s[1]),
                    "id" to mapOf("label" to "https://podcasts.apple.com/podcast/id${s[0]}", "attributes" to mapOf("im:id" to s[0])))
                })))
            }
            else -> r.send(404)
        }
    }

    /** A show's RSS feed, `/feeds/<id>.xml` on the server itself. */
    fun feed(r: Req) {
        val (i, s) = shows.withIndex().find { "${it.value[0]}.xml" == r.seg(1) } ?: return r.send(404)
        val n = s[6].toInt()
        r.xml(rss(s[1], s[2], "$base/img/pod-${s[0]}.png", s[7], (n downTo 1).joinToString("") { k ->
            item("${s[1]} #$k: ${topics[(k + i) % topics.size]}", "${s[0]}-$k", "$base/media/pod/${s[0]}/$k.ts", "video/mp2t",
                daysAgo(i + 7 * (n - k)), listOf("1:02:03", "45:10", "2710")[k % 3],
                "<p>In this episode: <b>${topics[(k + i) % topics.size]}</b>,\n  and listeners' letters.</p>")
        } + "<item><title>Transcripts</title><enclosure url=\"$base/feeds/${s[0]}.pdf\" type=\"application/pdf\"/></item>"))
    }

    private fun rss(title: String, author: String, image: String, about: String, items: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">" +
            "<channel><title>${esc(title)}</title><itunes:author>${esc(author)}</itunes:author><itunes:image href=\"${esc(image)}\"/>" +
            "<description>${esc(about)}</description>$items</channel></rss>"

    private fun item(title: String, guid: String, url: String, type: String, ms: Long, dur: String, about: String) =
        "<item><title>${esc(title)}</title><guid isPermaLink=\"false\">$guid</guid><pubDate>${rfc822(ms)}</pubDate>" +
            "<itunes:duration>$dur</itunes:duration><description>${esc(about)}</description>" +
            "<enclosure url=\"${esc(url)}\" type=\"$type\" length=\"${StandInNet.clip.size}\"/></item>"

    // ── archive.org ── identifier|title|creator|year|mediatype|collection|language|downloads|added days ago|parts
    private class Item(val n: Int, val f: List<String>) {
        val id = f[0]; val title = f[1]; val creator = f[2]; val video = f[4] == "movies"; val lv = f[5] == "librivoxaudio"
        val added = f[8].toInt()
        val files = f[9].split(';').flatMapIndexed { k, p ->
            val secs = if (video) 3000 + (n * 577 + k * 131) % 3000 else 600 + (n * 311 + k * 97) % 1500
            val len = if (k % 2 == 0) "$secs.25" else hms(secs)
            val slug = "%02d_".format(k + 1) + Normalizer.normalize(p.lowercase(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), "_").trim('_')
            if (video) {
                val name = if (f[9].contains(';')) "%02d %s".format(k + 1, p) else id
                listOf(listOf("$name.mp4", "h.264", p, len), listOf("$name.ogv", "Ogg Video", p, len))
            } else listOf(listOf("$slug.mp3", if (lv) "128Kbps MP3" else "VBR MP3", p, len), listOf("${slug}_64kb.mp3", "64Kbps MP3", p, len))
        } + listOf(listOf("__ia_thumb.jpg", "Item Tile", "", ""))

        fun has(field: String, v: String): Boolean = when (field) {
            "title" -> v.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
                .all { it in title.lowercase().split(Regex("[^\\p{L}\\p{N}]+")) }
            "format" -> files.any { it[1].equals(v, true) }
            "collection" -> f[5].equals(v, true)
            "mediatype" -> f[4].equals(v, true)
            "language" -> f[6].equals(v, true)
            else -> false
        }
    }

    private val items = table("""
night_of_the_tide_1948|Night of the Tide|Harbor Pictures|1948|movies|feature_films|eng|52000|900|Night of the Tide
the_last_station_1951|The Last Station|Meridian Films|1951|movies|feature_films|eng|31000|1200|The Last Station
adult_education_reel_1950|Adult Education Reel|Meridian Films|1950|movies|feature_films|eng|90000|300|Reel
dick_tracy_tv_1950|Dick Tracy (TV series)|Harbor Television|1950|movies|classic_tv|eng|24000|700|The Lost Key;The Night Express
lucky_ranch_show_1953|The Lucky Ranch Show|Sunset TV|1953|movies|classic_tv|eng|12000|650|Pilot;Dust Storm
merry_mice_1936|Merry Mice|Sunny Studios|1936|movies|animationandcartoons|eng|40000|800|Merry Mice
clockwork_cat_1941|The Clockwork Cat|Sunny Studios|1941|movies|animationandcartoons|eng|27000|500|The Clockwork Cat
iron_horse_rider_1925|The Iron Horse Rider|Pioneer Photoplays|1925|movies|silent_films|zxx|18000|1000|The Iron Horse Rider
lighthouse_keeper_1919|The Lighthouse Keeper|Pioneer Photoplays|1919|movies|silent_films|zxx|9000|400|The Lighthouse Keeper
otr_dick_tracy_radio|Dick Tracy (radio)|Mutual Network|1945|audio|oldtimeradio|eng|33000|600|Case of the Empty Safe;Case of the Silver Key
otr_space_patrol|Space Patrol|Harbor Radio|1952|audio|oldtimeradio|eng|21000|450|Mission to Mars;The Frozen Moon;Return Home
harbourband2004-06-12|Harbour Band Live at Pier 9 on 2004-06-12|Harbour Band|2004|etree|etree|eng|7000|350|Intro;Wave Song;Encore
stringtheory2010-09-03|String Theory Live at Hall B on 2010-09-03|String Theory|2010|etree|etree|eng|4000|200|Tuning;Spiral;Long Goodbye
lighthouse_tales_2401_librivox|Lighthouse Tales|Mary Ellen Shore|1899|audio|librivoxaudio|eng|8100|20|Chapter 1: The Keeper;Chapter 2: The Storm;Chapter 3: Morning
reise_zum_mond_2402_librivox|Die Reise zum Mond|Karl Winter|1890|audio|librivoxaudio|ger|2300|90|Kapitel 1: Der Start;Kapitel 2: Die Landung
contes_du_soir_2403_librivox|Contes du soir|Jeanne Marchand|1901|audio|librivoxaudio|fre|1500|200|Le loup;La rivière
garden_verses_2404_librivox|Garden Verses|Thomas Reed|1910|audio|librivoxaudio|eng|5200|500|Spring;Summer;Autumn""")
        .mapIndexed(::Item)

    /** A Lucene-style query (field:value, field:(a OR b), "quoted", AND/OR, parentheses) as a test on an item. */
    private class Query(q: String) {
        val t = Regex("""\w+:|\(|\)|"[^"]*"|[^\s()"]+""").findAll(q).map { it.value }.toList()
        var i = 0
        fun or(f: String?): (Item) -> Boolean {
            var a = and(f)
            while (t.getOrNull(i) == "OR") { i++; val x = a; val b = and(f); a = { x(it) || b(it) } }
            return a
        }
        fun and(f: String?): (Item) -> Boolean {
            var a = unit(f)
            while (i < t.size && t[i] != "OR" && t[i] != ")") { if (t[i] == "AND") i++; val x = a; val b = unit(f); a = { x(it) && b(it) } }
            return a
        }
        fun unit(f: String?): (Item) -> Boolean {
            val tok = t.getOrNull(i++) ?: return { false }
            return when {
                tok == "(" -> or(f).also { i++ }
                tok.endsWith(":") -> unit(tok.dropLast(1))
                else -> { it -> it.has(f ?: "title", tok.trim('"')) }
            }
        }
    }

    fun archive(r: Req) {
        val item = items.find { it.id == r.seg(1) }
        when {
            r.path == "/advancedsearch.php" -> {
                val test = Query(r.q("q").orEmpty()).or(null)
                val (key, dir) = (r.qs("sort[]").firstOrNull() ?: "downloads desc").split(' ') + "asc"
                // With no sort[] the hits come by downloads, descending, where archive.org's
                // advanced search ranks by relevance. Any sort key other than addeddate is also
                // taken as downloads.
                val hits = items.filter(test).sortedBy { if (key == "addeddate") -it.added else it.f[7].toInt() }
                    .let { if (dir == "desc") it.reversed() else it }
                val rows = r.q("rows")?.toIntOrNull() ?: 50
                val start = ((r.q("page")?.toIntOrNull() ?: 1) - 1) * rows
                val fl = r.qs("fl[]")
                r.json(mapOf("response" to mapOf("numFound" to hits.size, "start" to start, "docs" to hits.drop(start).take(rows).map { d ->
                    mapOf("identifier" to d.id, "title" to d.title, "creator" to d.creator, "year" to d.f[3],
                        "mediatype" to d.f[4], "language" to listOf(d.f[6])).filterKeys { it in fl }
                })))
            }
            r.seg(0) == "metadata" -> r.json(if (item == null) emptyMap<String, String>() else mapOf("files" to item.files.map { (name, format, title, len) ->
                mapOf("name" to name, "format" to format, "title" to title.ifEmpty { null }, "length" to len.ifEmpty { null }).filterValues { it != null }
            }))
            r.seg(0) == "download" -> {
                val name = r.segs.drop(2).joinToString("/")
                // The item tile is answered with the PNG picture and an image/png type, where
                // archive.org serves that file as a JPEG.
                if (item == null || item.files.none { it[0] == name }) r.send(404)
                else if (name.endsWith(".jpg")) r.file(StandInNet.picture, "image/png")
                else r.file(StandInNet.clip, StandInNet.mimeOf(name))
            }
            r.path.startsWith("/services/img/") -> items.find { it.id == r.seg(2) }
                ?.let { r.file(StandInNet.picture, "image/png") } ?: r.send(404)
            else -> r.send(404)
        }
    }

    // ── LibriVox: the audiobook feed and each book's RSS, over the librivoxaudio items above ──
    private val books get() = items.filter { it.lv }
    private fun lvId(b: Item) = "${20000 + b.n}"
    private val languages = mapOf("eng" to "English", "ger" to "German", "fre" to "French")

    fun librivox(r: Req) {
        if (r.seg(0) == "rss") {
            val b = books.find { lvId(it) == r.seg(1) } ?: return r.send(404)
            val chapters = b.files.filter { it[1] == "64Kbps MP3" }
            return r.xml(rss(b.title, b.creator, "https://archive.org/services/img/${b.id}", "A LibriVox recording.",
                chapters.withIndex().joinToString("") { (k, c) ->
                    item(c[2], "${b.id}-$k", "https://archive.org/download/${b.id}/${c[0]}", "audio/mpeg", daysAgo(b.added),
                        hms(secsOf(c[3])), "Read by volunteers.")
                }))
        }
        // The feed is always answered as JSON, whatever format is asked for. LibriVox's own
        // audiobook feed gives XML unless JSON is requested.
        if (r.path != "/api/feed/audiobooks") return r.send(404)
        val title = r.q("title")
        val found = books.filter { b ->
            (r.q("since")?.toLongOrNull()?.let { daysAgo(b.added) / 1000 >= it } ?: true) &&
                (title == null || if (title.startsWith("^")) b.title.startsWith(title.drop(1), true) else b.title.contains(title, true)) &&
                (r.q("author")?.let { b.creator.contains(it, true) } ?: true)
        }.drop(r.q("offset")?.toIntOrNull() ?: 0).take(r.q("limit")?.toIntOrNull() ?: 50)
        if (found.isEmpty()) return r.json(mapOf("error" to "Audiobooks could not be found"), 404)
        r.json(mapOf("books" to found.map { b ->
            val secs = b.files.filter { it[1] == "64Kbps MP3" }.sumOf { secsOf(it[3]) }
            mapOf("id" to lvId(b), "title" to b.title, "description" to "<p>${esc(b.title)}, a <i>public domain</i> work.</p>",
                "language" to languages[b.f[6]], "url_rss" to "https://librivox.org/rss/${lvId(b)}",
                "url_zip_file" to if (b.n % 2 == 0) "https://archive.org/compress/${b.id}/formats=64KBPS MP3&file=/${b.id}.zip"
                else "https://www.archive.org/download/${b.id}/${b.id}_64kb_mp3.zip",
                "url_iarchive" to "https://archive.org/details/${b.id}", "totaltimesecs" to secs,
                "authors" to listOf(mapOf("first_name" to b.creator.substringBeforeLast(' '),
                    "last_name" to b.creator.substringAfterLast(' '))))
        }))
    }
}
