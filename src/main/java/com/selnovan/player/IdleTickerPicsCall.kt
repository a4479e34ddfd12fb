package com.selnovan.player

import com.selnovan.engine.Ambient
import com.selnovan.engine.AmbientPicture

/** Loads ambient pictures for the idle ticker. Errors become an empty
 *  list. */
suspend fun idleTickerPicsCall(controller: AppController): List<AmbientPicture> =
    runCatching { Ambient.load(controller.config.screensaverSource) }.getOrDefault(emptyList())
