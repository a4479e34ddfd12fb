package com.selnovan.engine

/** A provider's live categories and channels as they arrive, before sorting. */
data class RawCatalog(
    val categories: List<Category>,
    val channels: List<RawChannel>,
)
