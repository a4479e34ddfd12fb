package com.selnovan.engine

/**
 * Process-wide view of the local sources, used to find the credentials that
 * belong to a URL or host. The list is replaced whole on every change, so
 * reads are lock-free.
 */
object NetAuth {
    @Volatile private var sources: List<LocalSource> = emptyList()

    fun set(list: List<LocalSource>) { sources = list }

    fun jellyfinTokenFor(url: String): String? = Jellyfin.tokenFor(url, sources)

    /** Server access token of the Plex source whose URL owns this image URL. */
    fun plexTokenFor(url: String): String? = Plex.tokenFor(url, sources)

    /** Stored credentials for an SMB source at this host, whichever profile's
     *  login it was. */
    fun smbFor(host: String, port: Int): LocalSource? = sources.firstOrNull { source ->
        source.kind == LocalKind.SMB &&
            host.equals(source.host, ignoreCase = true) &&
            // Port 0 (or none given) means the standard one: never reject on it.
            (source.port == 0 || port <= 0 || source.port == port)
    }

    /** HTTP Basic header for a WebDAV source URL — null when no source with a
     *  username owns the URL. */
    fun basicFor(url: String): String? {
        val source = sources.firstOrNull {
            // Trailing slashes stripped so the prefix still matches. The prefix must end where
            // a path, query or fragment begins, so "http://nas" does not own "http://nas2".
            val root = it.host.trimEnd('/')
            it.kind == LocalKind.WEBDAV &&
                it.username.isNotEmpty() && it.host.isNotBlank() &&
                url.startsWith(root) && url.getOrElse(root.length) { '/' } in "/?#"
        } ?: return null
        return "Basic ${basicValue(source.username, source.password)}"
    }
}
