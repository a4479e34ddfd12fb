package com.selnovan.engine

import java.io.IOException
import java.net.URI

/**
 * Checks that server addresses point at the home network rather than the public internet.
 */
object HomeNetwork {

    /** True for loopback, this-is-us, link-local and the common home-router LAN addresses. */
    fun isPrivateHost(host: String): Boolean {
        val h = host.trim().trim('[', ']').lowercase()
        if (h == "localhost" || h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home")) return true
        val v4 = h.split('.')
        if (v4.size == 4 && v4.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }) {
            val (a, b) = v4[0].toInt() to v4[1].toInt()
            return a == 10 || a == 127 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a == 169 && b == 254)
        }
        if (h.contains(':')) {   // IPv6
            return h == "::1" || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd")
        }
        // a bare hostname (no dots): assume LAN, e.g. "jellyfin" or "mediaserver"
        return !h.contains('.')
    }

    /** Throws [IOException] unless [url]'s host is on the home network. */
    fun requirePrivate(url: String) {
        val host = runCatching { URI(url).host }.getOrNull()
            ?: throw IOException("This is not a valid address.")
        if (!isPrivateHost(host)) {
            throw IOException("Only devices on your home network can be added (not $host).")
        }
    }

    fun requirePrivateHost(host: String) {
        if (!isPrivateHost(host)) {
            throw IOException("Only devices on your home network can be added (not $host).")
        }
    }
}
