/*
 * Serializable provider credentials under a label; username and password may be omitted when
 * decoding.
 */
package com.selnovan.engine

import kotlinx.serialization.Serializable

@Serializable
data class ProviderLogin(
    val label: String,
    val username: String = "",
    val password: String = "",
)
