/*
 * Describes one provider category after parsing, keeping raw and cleaned names plus its channel
 * count.
 */
package com.selnovan.engine

/**
 * Country and quality are nullable, so a category may carry neither.
 */
data class SortedCategory(
    val providerId: String,
    val id: String,
    val rawName: String,
    val name: String,        // cleaned display name
    val variant: String,
    val country: Country?,
    val type: ContentType,
    val quality: Quality?,
    val tags: Set<String>,
    val channelCount: Int,
)
