/*
 * Asks the registry for this install's status, sending the server URL, install id, installed
 * version code and device model.
 */
package com.selnovan.player

import android.os.Build
import com.selnovan.engine.Registry
import com.selnovan.engine.RegistryStatus

/** Registry status for this install; any failure yields null. */
internal suspend fun fetchRegistryStatus(controller: AppController): RegistryStatus? =
    runCatching {
        Registry.status(
            controller.serverUrl,
            controller.config.installId,
            controller.installedVersionCode,
            Build.MODEL,
        )
    }.getOrNull()
