package com.selnovan.engine

/**
 * Counts live connections per provider against a per-provider limit. A provider
 * without a configured limit allows one connection.
 */
class ConnectionGuard {
    private val active = HashMap<String, Int>()
    private val limits = HashMap<String, Int>()

    @Synchronized
    fun setLimit(providerId: String, maxConnections: Int) {
        limits[providerId] = maxConnections.coerceAtLeast(1)
    }

    /** Reserves a slot if the provider has one free. Returns false when it is at its limit. */
    @Synchronized
    fun tryAcquire(providerId: String): Boolean {
        val max = limits[providerId] ?: 1
        val current = active[providerId] ?: 0
        if (current >= max) return false
        active[providerId] = current + 1
        return true
    }

    @Synchronized
    fun release(providerId: String) {
        val current = active[providerId] ?: 0
        if (current > 0) active[providerId] = current - 1
    }

    @Synchronized
    fun inUse(providerId: String): Int = active[providerId] ?: 0

    @Synchronized
    fun limit(providerId: String): Int = limits[providerId] ?: 1
}
