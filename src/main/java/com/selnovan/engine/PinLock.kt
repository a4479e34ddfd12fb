package com.selnovan.engine

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets

/**
 * The parental PIN: 4 digits, salted, and stored only as a SHA-256 digest, so it
 * never sits on disk in the clear.
 */
object PinLock {
    const val PIN_LENGTH = 4

    fun isValidPin(pin: String): Boolean = pin.length == PIN_LENGTH && pin.all { it in '0'..'9' }

    /** A fresh random salt (hex). Generated once when the PIN is set. */
    fun newSalt(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * The stored digest for [pin]. Iterated (5000x) because the PIN is only
     * 4 digits, so each offline guess costs more than a single SHA-256.
     */
    fun hash(pin: String, salt: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        var bytes = "$salt:$pin".toByteArray(Charsets.UTF_8)
        repeat(5_000) { bytes = digest.digest(bytes) }
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
