package com.selnovan.engine

/**
 * Pure pass that turns a raw provider snapshot into a sorted catalog, using a
 * [com.selnovan.engine.CountryTable] plus the clean rules.
 *
 * Channel country: the item's own noise prefix ("AL |", "D:") is worth more than the group,
 * unless the prefix only names a region and the group names a real country; without a prefix
 * the category's country is the fallback. Content type: the channel's own prefix label first,
 * then the group's type, then a guess from the channel name.
 */
class CatalogSorter(
    private val countries: CountryTable = CountryTable(),
) {
    private val cleaner = NameCleaner(countries)

    fun sort(
        raw: RawCatalog,
        onProgress: ((processed: Int, total: Int) -> Unit)? = null,
    ): SortedCatalog {
        // Channels per category, for each category's channel count.
        val channelCounts = raw.channels.groupingBy { it.providerId to it.categoryId }.eachCount()

        // Meaning of the provider's category prefixes, learned from the category names.
        val prefixCountries = providerPrefixMeanings(raw.categories)

        val categories = raw.categories.map { category ->
            val cleaned = cleaner.clean(category.name)
            // The group's country is read from the raw name, so words the cleaner moves into the
            // prefix still count.
            val groupCountry = countries.fromName(Classifier.upperTokens(category.name))
            val prefixCountry = prefixCountry(cleaned.prefix, prefixCountries)
            SortedCategory(
                providerId = category.providerId,
                id = category.id,
                rawName = category.name,
                name = cleaned.display.ifEmpty { category.name },
                // Quality first, then the remaining tags.
                variant = (listOfNotNull(cleaned.quality?.qualityLabel()) + cleaned.tags).joinToString(" "),
                // The group's own words win over the prefix when the prefix is missing or
                // either side is a region (see betterCountry).
                country = betterCountry(prefixCountry, groupCountry) ?: unknownCountryOfPrefix(cleaned.prefix),
                type = Classifier.classify(cleaned.display.ifEmpty { category.name })
                    ?: PrefixLabels.typeOf(cleaned.prefix)
                    ?: ContentType.GENERAL,
                quality = cleaned.quality,
                tags = cleaned.tags,
                channelCount = channelCounts[category.providerId to category.id] ?: 0,
            )
        }
        // With duplicate provider and category ids, the last category wins.
        val byKey = categories.associateBy { it.providerId to it.id }

        val total = raw.channels.size
        val channels = raw.channels.mapIndexed { index, channel ->
            if (onProgress != null && (index + 1) % 1500 == 0) onProgress(index + 1, total)
            val cleaned = cleaner.clean(channel.name)
            // Channels in an unknown category get no group type, country or quality, and an empty
            // category name.
            val category = byKey[channel.providerId to channel.categoryId]
            val isEvent = Classifier.looksLikeEvent(channel.name)
            val explicitType = PrefixLabels.typeOf(cleaned.prefix)
            val type = when {
                // Adult wins over every other rule, events included, so an adult event still lands
                // in the adult type.
                channel.isAdult || category?.type == ContentType.ADULT -> ContentType.ADULT
                // "Match: Team A vs Team B" is temporary content wherever the provider files it,
                // even in a sports group — it lives in the event section.
                isEvent -> ContentType.EVENT
                // The channel's own explicit label decides before any guessing from the group name.
                explicitType != null -> explicitType
                // Inside a group known as a specific type, the channel is of that type.
                category != null && category.type != ContentType.GENERAL ->
                    // ...except "24/7" channels that loop content: the channel names its real
                    // type, so that wins.
                    when {
                        // The check runs on the raw group name, because cleaning may strip the
                        // "24/7" text.
                        category.rawName.contains("24/7") ->
                            Classifier.classify(cleaned.display.ifEmpty { channel.name }) ?: category.type
                        else -> category.type
                    }
                else -> Classifier.classify(cleaned.display.ifEmpty { channel.name }) ?: ContentType.GENERAL
            }
            // The prefix is the channel's own label, so it speaks first; the group only speaks
            // when the channel has nothing.
            val prefix = prefixCountry(cleaned.prefix, prefixCountries)
            // A region never beats a real country the group names: a "MULTI |" channel in a
            // French group is French. The region is kept only when nothing more specific is known.
            val country = when {
                prefix == null -> category?.country ?: unknownCountryOfPrefix(cleaned.prefix)
                // A region prefix gives way only to a non-region category country; a region
                // category leaves the prefix's region in place.
                prefix.isRegion && category?.country != null && !category.country.isRegion -> category.country
                else -> prefix
            }
            SortedChannel(
                providerId = channel.providerId,
                streamId = channel.streamId,
                rawName = channel.name,
                name = cleaned.display.ifEmpty { channel.name },
                country = country,
                quality = cleaned.quality ?: category?.quality,
                type = type,
                tags = cleaned.tags,
                isEvent = isEvent,
                isPlaceholder = Classifier.isPlaceholder(channel.name, cleaned.prefix),
                categoryId = channel.categoryId,
                categoryName = category?.name ?: "",
                iconUrl = channel.iconUrl,
                epgId = channel.epgId,
                number = channel.number,
                isAdult = channel.isAdult,
                hasArchive = channel.hasArchive,
                directUrl = channel.directUrl,
            )
        }
        // Runs even for an empty catalog, reporting 0 of 0.
        if (onProgress != null) onProgress(total, total)
        return SortedCatalog(categories, channels)
    }

    /**
     * The more specific of two country guesses. A region is vaguer than a real country, so when
     * the two disagree and either is a region, the guess from the name wins; otherwise the prefix
     * stands.
     */
    private fun betterCountry(prefix: Country?, byName: Country?): Country? = when {
        prefix == null -> byName
        byName == null -> prefix
        prefix.code == byName.code -> prefix
        // Codes differ and either side is a region: the name's guess wins, even when it is the
        // region and the prefix is a real country.
        prefix.isRegion || byName.isRegion -> byName
        else -> prefix
    }

    /** Label of a quality: "4K" for UHD, the enum name otherwise. */
    private fun Quality.qualityLabel(): String = when (this) {
        // Only UHD is renamed; every other quality shows its enum name.
        Quality.UHD -> "4K"
        else -> name
    }

    /**
     * The countries each prefix stands for, in this provider, learned from the country names
     * in the category names behind the prefix when they contradict the prefix's own code.
     */
    private fun providerPrefixMeanings(categories: List<Category>): Map<String, Country> {
        // The category names behind each prefix.
        val prefixLabels = HashMap<String, MutableList<String>>()
        categories.forEach { category ->
            val cleaned = cleaner.clean(category.name)
            val prefix = cleaned.prefix ?: return@forEach
            // The 2–5 length range matches the one used for unknown prefixes, so longer prefixes
            // are never reinterpreted.
            if (prefix.length in 2..5) prefixLabels.getOrPut(prefix) { mutableListOf() }.add(cleaned.display)
        }
        // 3+ countries in one prefix: the label stands for a region, not random countries.
        val regionOf = mapOf("AF" to "AFR")
        val result = HashMap<String, Country>()
        for ((prefix, labels) in prefixLabels) {
            // Only prefixes that already read as a real country code can be overruled; unknown
            // codes and regions keep their default reading.
            val claim = countries.fromCode(prefix) ?: continue
            if (claim.isRegion) continue
            // The countries the category names name.
            val votes = labels.mapNotNull { countries.fromName(Classifier.upperTokens(it)) }
            // Votes collapse to distinct codes, so six categories that all name the same country
            // count as one voice, while the five-category minimum below counts categories.
            val voted = votes.map { it.code }.toSet()
            // Needs a visible voice and a voice that contradicts: a prefix all the named
            // countries agree on states nothing new.
            if (voted.isEmpty() || claim.code in voted) continue
            // Needs enough categories to count as evidence.
            if (labels.size < 5) continue
            // Never overrule with a country of the same name.
            if (voted.any { countries.fromCode(it)?.name == claim.name }) continue
            when {
                // One country only: the names spell out the label's own meaning.
                voted.size == 1 -> countries.fromCode(voted.first())
                    ?.takeIf { !it.isRegion }?.let { result[prefix] = it }
                // Three or more: the label stands for a region; name that region, not whatever
                // countries the samples happened to carry.
                voted.size >= 3 -> regionOf[prefix]?.let(countries::fromCode)?.let { result[prefix] = it }
                // Two: no meaning is assigned.
                else -> Unit
            }
        }
        return result
    }

    /** The country of a prefix: the provider's own meaning first, otherwise the known reading. */
    private fun prefixCountry(prefix: String?, overrides: Map<String, Country>): Country? {
        // A provider-specific meaning beats the table's reading of the same code.
        if (prefix != null) overrides[prefix]?.let { return it }
        return knownCountryOfPrefix(prefix)
    }

    /** A prefix read as a country code or, for prefixes longer than 5 characters, as a country name. */
    private fun knownCountryOfPrefix(prefix: String?): Country? {
        if (prefix == null) return null
        return when (val known = countries.fromCode(prefix)) {
            // Prefixes of five characters or fewer are taken only as codes; longer ones are looked
            // up as country names.
            null -> if (prefix.length > 5) countries.fromName(Classifier.upperTokens(prefix)) else null
            else -> known
        }
    }

    /** For prefixes we don't know: a 2–5 letter A–Z label is taken as a country code. */
    private fun unknownCountryOfPrefix(prefix: String?): Country? {
        if (prefix == null || PrefixLabels.isNotAPlace(prefix)) return null
        if (prefix.length !in 2..5) return null
        if (prefix.any { it !in 'A'..'Z' }) return null
        // An unknown label becomes a one-off country whose code and name are both the label,
        // marked neither region nor known.
        return Country(code = prefix, name = prefix, iso2 = null, isRegion = false, known = false)
    }
}
