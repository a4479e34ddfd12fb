package com.selnovan.player

import android.app.Application
import com.selnovan.engine.CatalogService
import com.selnovan.engine.ConfigStore
import com.selnovan.engine.ConnectionGuard
import java.io.File

/** Holds what lives as long as the process: the stored config, the catalog service and the connection guard. */
class SelnovanApp : Application() {
    lateinit var store: ConfigStore
        private set
    lateinit var catalog: CatalogService
        private set
    val guard = ConnectionGuard()

    override fun onCreate() {
        super.onCreate()
        SelnovanLog.init(this)
        store = ConfigStore(File(filesDir, "config.json"))
        // List caches live under files/cache.
        catalog = CatalogService(File(filesDir, "cache"))
    }
}
