package com.selnovan.player.ui

import com.selnovan.engine.Jellyfin
import com.selnovan.engine.LocalSource

/** Looks up a Jellyfin server's own name. */
fun fetchServerName(src: LocalSource): String? = Jellyfin.serverName(src.host)
