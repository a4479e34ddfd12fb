package com.selnovan.engine

import java.util.HashMap

/**
 * Brute-force throttle for the PIN: after `maxTries` wrong codes a profile
 * locks for `lockMs`. The clock is injectable for tests.
 */
class PinAttempts(
    private val maxTries: Int = 3,
    private val lockMs: Long = 30_000,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val wrong = HashMap<String, Int>()
    private val lockedUntil = HashMap<String, Long>()

    /** Seconds still locked for this profile, or 0 when free to try. */
    fun secondsLocked(profileId: String): Int {
        val left = (lockedUntil[profileId] ?: 0L) - now()
        return if (left > 0) ((left + 999) / 1000).toInt() else 0
    }

    fun recordWrong(profileId: String) {
        val n = (wrong[profileId] ?: 0) + 1
        if (n >= maxTries) {
            wrong[profileId] = 0
            lockedUntil[profileId] = now() + lockMs
        } else {
            wrong[profileId] = n
        }
    }

    fun recordRight(profileId: String) {
        wrong.remove(profileId)
        lockedUntil.remove(profileId)
    }
}
