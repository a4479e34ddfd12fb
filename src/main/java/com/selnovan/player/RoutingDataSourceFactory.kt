package com.selnovan.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource

/** Creates a [RoutingDataSource], which picks SMB or HTTP per URI. */
@UnstableApi
class RoutingDataSourceFactory(private val http: HttpDataSource.Factory) : DataSource.Factory {
    /**
     * A new instance on each call, because each one holds its own open source; the HTTP factory is
     * shared.
     */
    override fun createDataSource(): DataSource = RoutingDataSource(http)
}
