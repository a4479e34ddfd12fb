package com.selnovan.engine

/** A channel's cleaned display name with its prefix, quality and tags. */
data class CleanName(
    val display: String,
    val prefix: String?,
    val quality: Quality?,
    val tags: Set<String>,
)
