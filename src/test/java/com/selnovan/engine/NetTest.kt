/*
 * Tests the network helpers. They cover which hosts count as private, how a service key reduces a
 * URL to its bare host, which URLs a stored WebDAV login is sent to, WebDAV listing name decoding,
 * and Vault encryption with right and wrong passphrases.
 */
package com.selnovan.engine

import java.io.IOException
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NetTest {
    @Test fun privateHosts() {
        // Bracketed IPv6 link-local addresses and .lan or .local names count as private too.
        listOf("127.0.0.1", "192.168.1.20", "10.0.0.5", "[fe80::1]", "nas.lan", "tv.local").forEach {
            assertTrue(it, HomeNetwork.isPrivateHost(it))
        }
        listOf("8.8.8.8", "example.com", "172.32.0.1").forEach { assertFalse(it, HomeNetwork.isPrivateHost(it)) }
        HomeNetwork.requirePrivate("http://192.168.1.20:8096/")
        assertThrows(IOException::class.java) { HomeNetwork.requirePrivate("http://example.com/") }
    }

    @Test fun serviceKeyIsBareHost() {
        // The key is lowercased and loses surrounding spaces, scheme, credentials (even with an @
        // inside the password), port, path and query.
        assertEquals("tv.example.com", ServiceKey.of(" HTTP://user:p@ss@TV.example.com:8080/get.php?x=1"))
        assertEquals("tv.example.com", ServiceKey.of("tv.example.com?x=1"))
    }

    @Test fun aWebdavLoginGoesOnlyToAddressesUnderItsSource() {
        NetAuth.set(listOf(LocalSource("w", "NAS", kind = LocalKind.WEBDAV, host = "http://192.168.1.5", username = "u", password = "p")))
        assertEquals("Basic dTpw", NetAuth.basicFor("http://192.168.1.5/dav/films/a.mkv"))
        assertNull(NetAuth.basicFor("http://192.168.1.50/dav/films/a.mkv"))
        // NetAuth keeps its sources globally, so the test clears them to keep them out of other
        // tests.
        NetAuth.set(emptyList())
    }

    @Test fun aWebdavListingKeepsANameWithAPercentSign() {
        val xml = """<d:multistatus xmlns:d="DAV:"><d:response><d:href>/dav/</d:href></d:response>""" +
            """<d:response><d:href>/dav/100%25%20Nature.mkv</d:href></d:response></d:multistatus>"""
        // %25 must decode to a single % and %20 to a space, and the listing's own /dav/ entry is
        // left out.
        assertEquals(listOf("100% Nature.mkv"), WebDav.parse(xml.toByteArray(), URI("http://192.168.1.5/dav/")).map { it.title })
    }

    @Test fun vaultRoundTripAndWrongPassphrase() {
        val blob = Vault.encrypt("pass", """{"a":1}""")
        assertEquals("""{"a":1}""", Vault.decrypt("pass", blob))
        // A wrong passphrase yields null rather than an exception.
        assertNull(Vault.decrypt("wrong", blob))
    }
}
