package com.selnovan.engine

/**
 * One browsing call across every local-source protocol, picked by the source's kind.
 *
 * [check] is the "does this work?": it lists the root folder and turns any failure into a message.
 */
object LocalBrowse {

    /**
     * Kinds match exactly and are case-sensitive, so an unknown kind goes to Upnp.
     */
    fun browse(src: LocalSource, folderId: String): LocalListing = when (src.kind) {
        "jellyfin" -> Jellyfin.browse(src, folderId)
        "webdav" -> WebDav.browse(src, folderId)
        "smb" -> Smb.browse(src, folderId)
        "plex" -> Plex.browse(src, folderId)
        // Everything else is treated as a DLNA server.
        else -> Upnp.browse(src, folderId, 0, 500)
    }

    /** Null when the source answers, otherwise the error to show. */
    fun check(src: LocalSource): String? = try {
        // "0" is the root for every protocol. Only success matters, so the listing is discarded.
        browse(src, "0"); null
    } catch (e: Exception) {
        // An exception without a message still yields text to show.
        e.message ?: "Could not connect."
    }
}
