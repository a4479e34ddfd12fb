package com.selnovan.engine

/** The subscription behind an Xtream login. */
data class AccountInfo(
    val username: String,
    val status: String,
    /** Expiry as Unix seconds, or null when there is none. */
    val expiresAtEpochSec: Long?,
    val isTrial: Boolean,
    val activeConnections: Int,
    val maxConnections: Int,
    /** The server's own timezone, if given. */
    val timezone: String? = null,
)
