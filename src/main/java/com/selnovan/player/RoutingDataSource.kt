package com.selnovan.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import com.selnovan.engine.NetAuth

/** `smb://` goes through [SmbDataSource]; everything else goes through [http], with any stored credentials for the URL
 *  added as request headers. Every registered [TransferListener] is passed on to whichever source gets opened. */
@UnstableApi
class RoutingDataSource(private val http: HttpDataSource.Factory) : DataSource {
    private val listeners = ArrayList<TransferListener>()
    private var current: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // A null scheme, as in a relative URI, does not match "smb" and goes to HTTP.
        val ds = if (dataSpec.uri.scheme.equals("smb", ignoreCase = true)) SmbDataSource()
        else {
            val source = http.createDataSource()
            val url = dataSpec.uri.toString()
            // Each credential lookup is separate, so one request can carry several of these
            // headers.
            NetAuth.basicFor(url)?.let { source.setRequestProperty("Authorization", it) }
            NetAuth.jellyfinTokenFor(url)?.let { source.setRequestProperty("X-Emby-Token", it) }  // Jellyfin: its API key

            NetAuth.plexTokenFor(url)?.let { source.setRequestProperty("X-Plex-Token", it) }       // Plex: ?X-Plex-Token as a header
            source
        }
        // A new source is built on every open, so all stored listeners are attached to it again
        // before it opens and can report this transfer.
        listeners.forEach { ds.addTransferListener(it) }
        current = ds
        return ds.open(dataSpec)
    }

    /**
     * Reading before open fails the null check with IllegalStateException.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = checkNotNull(current).read(buffer, offset, length)

    override fun getUri() = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

    override fun close() {
        current?.close()
        // Cleared so getUri is null after close and the next open picks a source again.
        current = null
    }
}
