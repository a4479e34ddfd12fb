package com.selnovan.engine

/** A page of a node. [total] is how many the server holds. */
data class LocalListing(
    val entries: List<LocalEntry>,
    val total: Int,
)
