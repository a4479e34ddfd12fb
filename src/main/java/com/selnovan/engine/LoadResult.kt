package com.selnovan.engine

/** The result of a catalog load. */
data class LoadResult(
    val catalog: RawCatalog,
    val fromCache: Boolean,
    /** Epoch ms when this catalog was fetched. */
    val fetchedAtMs: Long,
)
