/*
 * Tests the home-network finders without leaving the machine. One test scans a local Samba stub,
 * one rebuilds the expected /24 neighbour list from this machine's interfaces, and one checks that
 * a public device address is refused.
 */
package com.selnovan.engine

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.SambaShare

/** The finders' own rules; nothing here leaves this machine (no /24 scan, no SSDP multicast). */
class HomeFinderTest {
    @Test fun theSmbFinderReportsWhatAnswersOnThePort() {
        // SambaShare.start returns the port the stub listens on, which is passed to the scan.
        val port = SambaShare.start()
        // 127.0.0.2 is loopback too, but smbd listens on 127.0.0.1 only.
        assertEquals(listOf(FoundHost("127.0.0.1", "localhost")), SmbFinder.scan(listOf("127.0.0.2", "127.0.0.1"), port))
    }

    @Test fun neighboursAreTheOwnPrivateSlash24WithoutItself() {
        val own = NetworkInterface.networkInterfaces().toList().filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress }
        // The expected neighbours are derived in the same way as the finder: the first private
        // IPv4 address that is neither loopback nor link-local. With none, the list must be empty.
        // Otherwise it runs from .1 to .254 of that /24, without the address itself.
        val self = own.firstOrNull { HomeNetwork.isPrivateHost(it) && !it.startsWith("127.") && !it.startsWith("169.254.") }
        val n = SmbFinder.neighbours()
        if (self == null) assertEquals(emptyList<String>(), n)
        else assertEquals((1..254).map { self.substringBeforeLast('.') + ".$it" } - self, n)
    }

    @Test fun aDeviceOffTheHomeNetworkIsNeverFollowed() {
        val e = assertThrows(IOException::class.java) { Upnp.describe("http://203.0.113.7:8200/description.xml") }
        assertTrue(e.message!!.startsWith("Only devices on your home network"))
    }
}
