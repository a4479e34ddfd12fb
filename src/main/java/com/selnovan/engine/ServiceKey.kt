package com.selnovan.engine

import java.util.Locale

/**
 * Canonical identity for one IPTV service, derived from any of its addresses
 * (Xtream base URL or M3U playlist URL): the lowercased host without scheme,
 * path, query string, user info or port.
 *
 * Port-insensitive: the same host reached on different ports is one service.
 */
object ServiceKey {
    fun of(address: String): String = address.trim()
        .lowercase()
        .let { it.substringAfter("://", it) } // strip scheme (kept as is when there is none)
        .substringBefore('/')        // drop path
        .substringBefore('?')        // drop a query string following straight after the host (no path)
        .substringAfterLast('@')     // drop userinfo
        .substringBefore(':')        // drop port
}
