/*
 * Tests channel catalog loading, name cleaning, sorting, account login and short EPG parsing,
 * partly against an in-process HTTP server that answers like an Xtream player_api endpoint and
 * serves one M3U playlist. The server is built and started as each test instance is created, bound
 * to a free loopback port, and stopped after every test, so each test gets its own server. host
 * captures that port for provider configs. service() gives a fresh CatalogService over the
 * temporary folder, and raw() builds RawChannel values so the sorter and cleaner tests need no
 * network.
 */
package com.selnovan.engine

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CatalogTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Port 0 lets the system pick a free port, which host then reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The reply is chosen by substrings of the query, and the order matters: a stream or
        // category request also carries the login, so the action checks must come before the
        // "username=u&" test. Only username "u" gets auth 1, and every other login gets auth 0.
        // The stream list ends with an entry that has no stream_id, which the loader must drop.
        createContext("/player_api.php") { ex ->
            val q = ex.requestURI.query
            val body = when {
                "get_live_categories" in q -> """[{"category_id":"1","category_name":"UK | NEWS"},{"category_id":"2","category_name":"Sports"}]"""
                "get_live_streams" in q -> """[{"stream_id":"10","name":"UK| BBC News FHD","category_id":"1","epg_channel_id":"bbc"},
                    {"stream_id":"11","name":"Team A vs Team B 20:00","category_id":"2"},{"name":"no id"}]"""
                "username=u&" in q -> """{"user_info":{"auth":1,"max_connections":"2"},"server_info":{"timezone":"Europe/London"}}"""
                else -> """{"user_info":{"auth":0}}"""
            }.toByteArray()
            // The length sent is the byte count of the encoded body, and closing responseBody ends
            // the exchange.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        createContext("/list.m3u") { ex ->
            val body = "#EXTM3U\n#EXTINF:-1 tvg-id=\"z.de\" tvg-logo=\"http://l/z.png\" group-title=\"DE | Kids\",KiKA HD\nhttp://s/1.ts\n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val host = "http://127.0.0.1:${server.address.port}"
    private fun service() = CatalogService(tmp.root, httpFactory = { PoliteHttp(minIntervalMs = 0) })
    /**
     * The name serves as both id and raw name. Tests key their results by rawName.
     */
    private fun raw(name: String, cat: String?, adult: Boolean = false) =
        RawChannel("p", name, name, null, null, cat, null, adult, false, null)

    @After fun stop() = server.stop(0)

    /**
     * "UK| Sky Sports 1 FHD" splits into prefix UK, quality FHD and display name "Sky Sports 1",
     * and a RAW word becomes a tag rather than part of the name.
     */
    @Test fun cleanerSplitsPrefixAndQuality() {
        val c = NameCleaner().clean("UK| Sky Sports 1 FHD")
        assertEquals(CleanName("Sky Sports 1", "UK", Quality.FHD, emptySet()), c)
        assertEquals(setOf("RAW"), NameCleaner().clean("Kanal RAW HD").tags)
    }

    /**
     * A bracketed known code becomes the prefix. "BBC" before a colon is not taken as a code, so
     * the whole text stays the display name.
     */
    @Test fun bracketAndColonPrefixesOnlyForKnownCodes() {
        assertEquals("DE" to "Das Erste", NameCleaner().clean("[DE] Das Erste").let { it.prefix to it.display })
        assertEquals(null to "BBC: News", NameCleaner().clean("BBC: News").let { it.prefix to it.display })
    }

    /**
     * A channel's own prefix outranks its category's country: "DE| ZDF" sits in the UK news
     * category but is sorted as DE. The adult flag beats the category type, "Disney Junior" is
     * typed KIDS from its name, and a "vs" name with a time becomes an event.
     */
    @Test fun sorterGivesCountriesTypesAdultAndEvents() {
        val cats = listOf(Category("p", "1", "UK | NEWS"), Category("p", "2", "Entertainment"))
        val chans = listOf(raw("BBC One", "1"), raw("DE| ZDF", "1"), raw("Late", "1", adult = true),
            raw("Disney Junior", "2"), raw("Team A vs Team B 20:00", "2"))
        val s = CatalogSorter().sort(RawCatalog(cats, chans)).channels.associateBy { it.rawName }
        assertEquals("UK" to ContentType.NEWS, s.getValue("BBC One").let { it.country?.code to it.type })
        assertEquals("DE" to ContentType.NEWS, s.getValue("DE| ZDF").let { it.country?.code to it.type })
        assertEquals(ContentType.ADULT, s.getValue("Late").type)
        assertEquals(ContentType.KIDS, s.getValue("Disney Junior").type)
        assertEquals(true to ContentType.EVENT, s.getValue("Team A vs Team B 20:00").let { it.isEvent to it.type })
    }

    /**
     * Categories keep server order, and "UK | NEWS" splits into country UK and name NEWS. The
     * stream without an id is dropped, which leaves two channels.
     */
    @Test fun xtreamProviderLoadsSortedCatalog() {
        val p = ProviderConfig("x", "X", ProviderType.XTREAM, host = host, username = "u", password = "p")
        val cat = service().loadSorted(p)
        assertEquals(listOf("UK" to "NEWS", null to "Sports"), cat.categories.map { it.country?.code to it.name })
        // The destructuring depends on the channels keeping the server's order.
        val (bbc, match) = cat.channels
        assertEquals(listOf("BBC News", "UK", "bbc"), listOf(bbc.name, bbc.country?.code, bbc.epgId))
        assertEquals(Quality.FHD, bbc.quality)
        assertEquals(ContentType.EVENT, match.type)
        assertEquals(2, cat.channels.size)
    }

    @Test fun m3uProviderLoadsSortedCatalog() {
        val p = ProviderConfig("m", "M", ProviderType.M3U, m3uUrl = "$host/list.m3u")
        val ch = service().loadSorted(p).channels.single()
        assertEquals(listOf("KiKA", "DE", "z.de", "http://l/z.png", "http://s/1.ts", "Kids"),
            listOf(ch.name, ch.country?.code, ch.epgId, ch.iconUrl, ch.directUrl, ch.categoryName))
        assertEquals(ContentType.KIDS, ch.type)
        // A comma inside an attribute cuts neither it nor the attributes after it.
        val film = M3uParser.parse("m", "#EXTINF:-1 group-title=\"Film, Serien\" tvg-logo=\"http://l/f.png\",Kino 1\nhttp://s/2.ts".reader()).channels.single()
        // For M3U input the group-title text itself serves as categoryId.
        assertEquals(listOf("Film, Serien", "http://l/f.png", "Kino 1"), listOf(film.categoryId, film.iconUrl, film.name))
    }

    @Test fun accountLoginAcceptedOrRefused() {
        val p = ProviderConfig("x", "X", ProviderType.XTREAM, host = host, username = "u", password = "p")
        val svc = service()
        // max_connections arrives as the string "2" and is read as the number 2. A refused login
        // surfaces as AuthFailedException.
        assertEquals(2 to "Europe/London", svc.xtreamClient(p).accountInfo().let { it.maxConnections to it.timezone })
        assertThrows(AuthFailedException::class.java) { svc.xtreamClient(p.copy(username = "bad")).accountInfo() }
    }

    /**
     * The first listing gives wall-clock times read in the +01:00 zone: 01:33:20 is 00:33:20 UTC,
     * or 2000 s, and 01:50:00 is 3000 s. The second gives epoch seconds 1000 to 2000. At 1500 the
     * second is now and the first is next. Titles and descriptions are Base64 and come back
     * decoded. At 5000 neither is current, so parse returns null.
     */
    @Test fun shortEpgPicksNowAndNext() {
        fun b64(s: String) = java.util.Base64.getEncoder().encodeToString(s.toByteArray())
        val json = """{"epg_listings":[
            {"title":"${b64("Film")}","start":"1970-01-01 01:33:20","end":"1970-01-01 01:50:00"},
            {"title":"${b64("News")}","description":"${b64("Today")}","start_timestamp":"1000","stop_timestamp":"2000"}]}"""
        val tz = ZoneOffset.ofHours(1)
        val nn = EpgParser.parse(json.byteInputStream(), 1500, tz)!!
        assertEquals(listOf("News", "Today", "Film"), listOf(nn.now?.title, nn.now?.description, nn.next?.title))
        assertEquals(2000L to 3000L, nn.next!!.startSec to nn.next!!.endSec)
        assertNull(EpgParser.parse(json.byteInputStream(), 5000, tz))
    }
}
