/*
 * Describes one sync provider as a serializable value.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

/**
 * Decoding leaves an absent host, m3uUrl or logins as an empty string.
 */
@Serializable
data class SyncProvider(
    val serviceKey: String,
    val name: String,
    val type: ProviderType,
    val host: String = "",
    val m3uUrl: String = "",
    val logins: String = ""
)
