/*
 * Tests UpdateService: manifest parsing and validation, version comparisons, changelog selection,
 * APK URL rules, and a download from a local HTTP server that keeps the file only when its SHA-256
 * matches. manifest() builds a valid manifest with an unknown "extra" key and lets a test vary
 * just the version code or the hash.
 */
package com.selnovan.engine

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A well-formed 64-character hex digest that the served bytes do not match.
     */
    private val sha = "ab".repeat(32)
    private fun manifest(code: Int = 7, hash: String = sha) = UpdateService.parse("""{"versionCode":$code,"apkUrl":"/apk/s.apk",
        "sha256":"$hash","minVersionCode":5,"changelog":[{"versionCode":7},{"versionCode":6},{"versionCode":5}],"extra":1}""")

    @Test fun parseRejectsBadManifests() {
        assertEquals(7, manifest()!!.versionCode)
        // Version code 0, non-hex text or hex letters beyond f make parse return null.
        assertNull(manifest(code = 0))
        assertNull(manifest(hash = "xyz"))
        assertNull(manifest(hash = "g".repeat(64)))
    }

    @Test fun versionChecksAndNotes() {
        val m = manifest()!!
        // isNewer needs a strictly higher version. mustUpdate holds only below minVersionCode 5.
        // notesSince(5) returns the entries above 5, and when none are newer, as with 7, it
        // returns just the latest one.
        assertTrue(UpdateService.isNewer(m, 6))
        assertFalse(UpdateService.isNewer(m, 7))
        assertTrue(UpdateService.mustUpdate(m, 4))
        assertFalse(UpdateService.mustUpdate(m, 5))
        assertEquals(listOf(7, 6), UpdateService.notesSince(m, 5).map { it.versionCode })
        assertEquals(listOf(7), UpdateService.notesSince(m, 7).map { it.versionCode })
    }

    @Test fun apkUrlMustBeHttpsOrLocal() {
        val m = manifest()!!
        // A relative apkUrl is resolved against the base with or without a trailing slash. Plain
        // http is accepted for loopback but refused for a public host, and an absolute http apkUrl
        // is refused even under an https base.
        assertEquals("https://up.example.com/apk/s.apk", UpdateService.resolveApkUrl("https://up.example.com/", m))
        assertEquals("http://127.0.0.1:8790/apk/s.apk", UpdateService.resolveApkUrl("http://127.0.0.1:8790", m))
        assertNull(UpdateService.resolveApkUrl("http://up.example.com", m))
        assertNull(UpdateService.resolveApkUrl("https://x.example", m.copy(apkUrl = "http://up.example.com/s.apk")))
    }

    @Test fun downloadKeepsFileOnlyWithMatchingSha256() {
        val apk = ByteArray(100_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/s.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/s.apk"
            // The digest is lowercase hex. Passing it uppercased shows that the comparison ignores
            // case.
            val good = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            val f = File(tmp.root, "u/s.apk")
            UpdateService.download(url, f, good.uppercase(), apk.size.toLong(), { _, _ -> }, { false })
            assertArrayEquals(apk, f.readBytes())
            val bad = File(tmp.root, "u/t.apk")
            // With a mismatched hash the download throws, and neither the target nor its ".part"
            // file is left behind.
            assertThrows(IOException::class.java) { UpdateService.download(url, bad, sha, 0, { _, _ -> }, { false }) }
            assertFalse(bad.exists() || File(bad.path + ".part").exists())
        } finally { server.stop(0) }
    }
}
