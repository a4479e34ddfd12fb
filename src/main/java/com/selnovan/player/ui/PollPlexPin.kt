package com.selnovan.player.ui

import com.selnovan.engine.Plex
import com.selnovan.engine.PlexPin

/** Polls the PIN once; null when no token came back or the request failed. */
fun pollPlexToken(pin: PlexPin, clientId: String): String? =
    runCatching { Plex.pollPin(pin, clientId) }.getOrNull()
