package com.selnovan.engine

import java.io.IOException

/**
 * Signals that a provider is still cooling down after a rejection;
 * [retryAfterMs] tells how long until it may be tried again.
 */
class ProviderCoolingDownException(
    val retryAfterMs: Long,
) : IOException(
        "Cooling down after a rejection; try again in ${retryAfterMs / 1000}s",
    )
