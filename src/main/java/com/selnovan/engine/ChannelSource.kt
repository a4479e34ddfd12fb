package com.selnovan.engine

/** One provider's copy of a merged channel. */
data class ChannelSource(
    val providerId: String,
    val streamId: String,
    val directUrl: String?,
    val quality: Quality?,
)
