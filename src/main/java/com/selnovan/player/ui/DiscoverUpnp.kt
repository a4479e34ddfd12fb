package com.selnovan.player.ui

import com.selnovan.engine.LocalSource
import com.selnovan.engine.Upnp

/** Discovers UPnP devices and describes each, dropping failures and duplicate control URLs; blocking. */
fun discoverUpnp(): List<LocalSource> =
    Upnp.discover(3500)
        .mapNotNull { runCatching { Upnp.describe(it) }.getOrNull() }
        .distinctBy { it.controlUrl }
