package com.selnovan.engine

/**
 * A channel after shaping for viewing: cleaned name, extracted country and
 * quality, and classification.
 */
data class SortedChannel(
    /** Provider profile id this channel belongs to. */
    val providerId: String,
    /** Provider stream id (unique within the provider). */
    val streamId: String,
    /** Name as the provider gives it. */
    val rawName: String,
    /** Clean name shown to the user. */
    val name: String,
    val country: Country?,
    val quality: Quality?,
    val type: ContentType,
    val tags: Set<String>,
    val isEvent: Boolean,
    /** True for placeholder slots rather than real channels. */
    val isPlaceholder: Boolean,
    /** Provider category id. */
    val categoryId: String?,
    /** Provider category name. */
    val categoryName: String,
    val iconUrl: String?,
    val epgId: String?,
    /** Position in the source list. */
    val number: Int?,
    val isAdult: Boolean,
    /** True if the provider keeps a catch-up archive for this channel. */
    val hasArchive: Boolean,
    val directUrl: String?,
    /** Other playable sources for the same logical channel. */
    val alternates: List<ChannelSource> = emptyList(),
    /** The provider's own group name, when a cache kept it. */
    val rawGroup: String? = null,
)
