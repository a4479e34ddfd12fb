package com.selnovan.player.ui

import com.selnovan.engine.Plex
import com.selnovan.engine.PlexServer

/** Lists the Plex servers for [token]. */
internal suspend fun fetchPlexServers(token: String, clientId: String): List<PlexServer> =
    Plex.servers(token, clientId)
