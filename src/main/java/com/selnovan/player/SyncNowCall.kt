package com.selnovan.player

import com.selnovan.engine.AppConfig
import com.selnovan.engine.CloudStore
import com.selnovan.engine.SyncEngine
import com.selnovan.engine.SyncResult
import com.selnovan.engine.SyncSettings

/** Runs one sync round of [config] against [store]. */
suspend fun syncNowCall(
    store: CloudStore,
    settings: SyncSettings,
    clear: Boolean,
    config: AppConfig,
): SyncResult = SyncEngine(
    store, settings.effectivePassphrase,
    clearRemoteLogins = clear,
).sync(config)
