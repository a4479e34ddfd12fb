/*
 * Fetches the update manifest from the controller's server URL; exceptions reach the caller.
 */
package com.selnovan.player

import com.selnovan.engine.UpdateManifest
import com.selnovan.engine.UpdateService

internal suspend fun fetchUpdateManifest(controller: AppController): UpdateManifest =
    UpdateService.fetch(controller.serverUrl)
