package com.selnovan.engine

/**
 * A parsed + sorted catalogue for live browsing: every category and channel,
 * ready to navigate by region (country), quality, or type.
 */
class SortedCatalog(
    val categories: List<SortedCategory>,
    val channels: List<SortedChannel>,
) {
    /** Channels within one provider's category. */
    fun channelsIn(providerId: String, categoryId: String): List<SortedChannel> =
        channels.filter { it.providerId == providerId && it.categoryId == categoryId }

    /** Regions present, with counts, biggest first. */
    fun countries(): List<Pair<Country?, Int>> {
        val byCode = channels.mapNotNull { ch -> ch.country }.associateBy { it.code }
        return channels.groupingBy { it.country?.code }.eachCount()
            .map { (code, n) -> (code?.let { byCode[it] } to n) }
            .sortedByDescending { it.second }
    }

    /** Content types present, with counts. */
    fun types(): List<Pair<ContentType, Int>> =
        channels.groupingBy { it.type }.eachCount().toList().sortedByDescending { it.second }
}
