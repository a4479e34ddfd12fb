/*
 * Groups channels from several providers by country, cleaned name and quality. The best-ranked
 * provider's copies stay, and the first of them carries one copy from each other provider as an
 * alternate. The result is sorted by provider rank, then channel number.
 */
package com.selnovan.engine

object ChannelMerger {

    /** The text a channel is compared on: country + cleaned name + quality. */
    fun mergeKey(ch: SortedChannel): String {
        val country = ch.country?.code ?: "-"
        // Drops every run of non-letter, non-digit characters, so "BBC One+ HD" becomes
        // "bbconehd"; a missing country makes the key start with "-|".
        val name = ch.name.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")
        val quality = ch.quality?.name ?: ""
        return "$country|$name|$quality"
    }

    fun merge(
        channels: List<SortedChannel>,
        providerOrder: List<String> = emptyList(),
    ): List<SortedChannel> {
        // With only one provider, the input comes back as given, unsorted.
        if (channels.map { it.providerId }.distinct().size < 2) return channels
        val rank = providerOrder.withIndex().associate { it.value to it.index }

        val unplaced = mutableListOf<SortedChannel>()
        val groups = mutableMapOf<String, MutableList<SortedChannel>>()
        for (ch in channels) {
            if (ch.isPlaceholder || ch.name.isBlank()) unplaced.add(ch)
            else groups.getOrPut(mergeKey(ch)) { mutableListOf() }.add(ch)
        }

        val out = mutableListOf<SortedChannel>()
        for (group in groups.values) {
            val providers = group.groupBy { it.providerId }
            if (providers.size == 1) {
                out.addAll(group) // one provider only: nothing to merge
                continue
            }
            val ordered = providers.entries.sortedBy { rank[it.key] ?: Int.MAX_VALUE }
            val primary = ordered.first().value
            // Only the first copy from each other provider becomes an alternate; their remaining
            // copies are left out of the output.
            val merged = ordered.drop(1).map { it.value.first() }.map {
                ChannelSource(it.providerId, it.streamId, it.directUrl, it.quality)
            }
            primary.forEachIndexed { i, ch -> out.add(if (i == 0) ch.copy(alternates = merged) else ch) }
        }
        out.addAll(unplaced)
        return out.sortedWith(compareBy({ rank[it.providerId] ?: Int.MAX_VALUE }, { it.number ?: Int.MAX_VALUE }))
    }
}
