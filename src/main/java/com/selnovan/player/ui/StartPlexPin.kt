package com.selnovan.player.ui

import com.selnovan.engine.Plex
import com.selnovan.engine.PlexPin

/** Requests a new Plex pairing PIN. */
fun requestPlexPin(clientId: String): PlexPin = Plex.startPin(clientId)
