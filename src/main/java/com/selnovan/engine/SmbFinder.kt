package com.selnovan.engine

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds SMB shares (Windows / Samba file-sharing) on the local network.
 *
 * Discovery is a plain scan of port 445 across the local /24.
 */
object SmbFinder {

    /** Hosts on the directly-reachable /24 of this TV's network. */
    fun neighbours(): List<String> {
        val self = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress ?: "" }
                .firstOrNull { HomeNetwork.isPrivateHost(it) && !it.startsWith("127.") && !it.startsWith("169.254.") }
        }.getOrNull() ?: return emptyList()

        val parts = self.split('.')
        if (parts.size != 4) return emptyList()
        val prefix = parts.take(3).joinToString(".")
        return (1..254).map { "$prefix.$it" }.filter { it != self }
    }

    /** Probes [addresses] for an open SMB port, in parallel. Anything that answers is reported. */
    fun scan(addresses: List<String>, port: Int = 445, timeoutMs: Int = 3000, threads: Int = 96): List<FoundHost> {
        val pool = Executors.newFixedThreadPool(threads)
        return try {
            val open = addresses.map { ip ->
                pool.submit(Callable {
                    runCatching {
                        Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }
                        ip
                    }.getOrNull()
                })
            }.mapNotNull { runCatching { it.get() }.getOrNull() }

            // Reverse-resolve names (bounded) so a share reads as a host name, not an IP; a slow one keeps its IP.
            val resolved = open.map { ip ->
                ip to pool.submit(Callable { FoundHost(ip, nameOf(ip)) })
            }.map { (ip, lookup) -> runCatching { lookup.get(2500, TimeUnit.MILLISECONDS) }.getOrElse { FoundHost(ip, ip) } }

            resolved.sortedBy { it.address.split('.').last().toIntOrNull() ?: 0 }
        } finally {
            pool.shutdownNow()
        }
    }

    private fun nameOf(ip: String): String {
        val host = runCatching { InetAddress.getByName(ip).canonicalHostName }.getOrNull().orEmpty()
        return if (host.isBlank() || host == ip) {
            ip
        } else {
            host.substringBefore('.') // first label of the host name
        }
    }

    /** Scans this TV's /24 for SMB hosts. */
    fun find(): List<FoundHost> = scan(neighbours())
}
