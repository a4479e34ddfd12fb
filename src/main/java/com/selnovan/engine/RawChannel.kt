package com.selnovan.engine

/** One live channel as the provider lists it. */
data class RawChannel(
    val providerId: String,
    val streamId: String,
    val name: String,
    val iconUrl: String?,
    val epgId: String?,
    val categoryId: String?,
    val number: Int?,
    val isAdult: Boolean,
    val hasArchive: Boolean,
    val directUrl: String?,
)
