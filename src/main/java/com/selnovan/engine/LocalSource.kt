package com.selnovan.engine

import kotlinx.serialization.Serializable

/** A saved local media source the app can browse. */
@Serializable
data class LocalSource(
    val id: String,
    val name: String,
    /** UPnP / DLNA. */
    val descriptionUrl: String = "",
    val controlUrl: String = "",
    /** Source type; defaults to "upnp". */
    val kind: String = "upnp",
    val host: String = "",
    val port: Int = 0,
    val share: String = "",
    val username: String = "",
    val password: String = "",
    val domain: String = "",
)
