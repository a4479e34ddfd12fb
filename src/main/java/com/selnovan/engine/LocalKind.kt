package com.selnovan.engine

/** The values of [LocalSource.kind]. */
object LocalKind {
    const val UPNP = "upnp"
    const val SMB = "smb"
    const val WEBDAV = "webdav"
    const val PLEX = "plex"
    const val JELLYFIN = "jellyfin"
}
