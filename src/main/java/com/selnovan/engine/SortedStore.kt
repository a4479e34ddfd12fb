/*
 * Saves a catalog of categories and channels to a binary cache file and loads it back. Loading
 * gives null when the header does not match the given provider id and stamp. write first fills an
 * in-memory body, giving each distinct string and country an index as records are visited. It then
 * writes the header, the string table, the country table and the body, so read can resolve each
 * stored int against tables it has already loaded. A negative index stands for null throughout.
 */
package com.selnovan.engine

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import kotlin.enums.EnumEntries

object SortedStore {

    /**
     * First int of the file; read returns null when it differs.
     */
    private const val MAGIC = 0x56534C31
    /**
     * Marks the optional raw-group section that can follow the channel records.
     */
    private const val TAIL_MAGIC = 0x52475250

    /**
     * Both values are stored in the header and must equal the caller's exactly, so a change in
     * either makes read return null.
     */
    data class Stamp(val fetchedAtMs: Long, val sizeBytes: Long)

    /**
     * Returns null when the file is missing, its header does not match or parsing fails; an
     * Exception also deletes the file, an OutOfMemoryError leaves it in place. Fields are read in
     * exactly the order write emits them.
     */
    fun read(file: File, providerId: String, stamp: Stamp): SortedCatalog? {
        if (!file.exists()) return null
        return try {
            DataInputStream(BufferedInputStream(file.inputStream(), 65536)).use { input ->
                if (input.readInt() != MAGIC) return null
                if (input.readUTF() != providerId) return null
                // || short-circuits, so sizeBytes is only read when fetchedAtMs matches; either
                // mismatch returns null before any table is read.
                if (input.readLong() != stamp.fetchedAtMs || input.readLong() != stamp.sizeBytes) return null

                // Every later string field is an int index into this array, in the first-seen
                // order write assigned.
                val strings = Array(input.readInt()) { input.readUTF() }

                val countries = arrayOfNulls<Country>(input.readInt())
                for (i in countries.indices) {
                    val code = input.readUTF()
                    val name = input.readUTF()
                    val iso2 = input.readUTF()
                    // iso2 is always stored as a string, empty for null, and this flag restores
                    // the null.
                    val hasIso2 = input.readBoolean()
                    val isRegion = input.readBoolean()
                    val known = input.readBoolean()
                    countries[i] = Country(
                        code = code,
                        name = name,
                        iso2 = if (hasIso2) iso2 else null,
                        isRegion = isRegion,
                        known = known,
                    )
                }

                // Enums are stored by ordinal, so reordering or inserting ContentType or Quality
                // constants changes how existing files decode or makes the lookup throw, which
                // then deletes the file.
                val contentTypes = ContentType.entries
                val qualities = Quality.entries

                val categoryCount = input.readInt()
                val categories = ArrayList<SortedCategory>(categoryCount)
                repeat(categoryCount) {
                    // !! turns a -1 index on a field that must be present into an exception, which
                    // the outer catch treats as corruption.
                    val providerIdString = stringAt(strings, input.readInt())!!
                    val idString = stringAt(strings, input.readInt())!!
                    val rawName = stringAt(strings, input.readInt())!!
                    val nameString = stringAt(strings, input.readInt())!!
                    val variant = stringAt(strings, input.readInt())!!
                    val country = countryAt(countries, input.readInt())
                    // type has no null encoding, unlike quality, whose -1 byte qualityAt maps to
                    // null.
                    val type = contentTypes[input.readByte().toInt()]
                    val quality = qualityAt(qualities, input.readByte().toInt())
                    val tags = HashSet<String>()
                    repeat(input.readShort().toInt()) { tags.add(stringAt(strings, input.readInt())!!) }
                    categories.add(
                        SortedCategory(
                            providerId = providerIdString,
                            id = idString,
                            rawName = rawName,
                            name = nameString,
                            variant = variant,
                            country = country,
                            type = type,
                            quality = quality,
                            tags = tags,
                            channelCount = input.readInt(),
                        ),
                    )
                }

                val channelCount = input.readInt()
                val channels = ArrayList<SortedChannel>(channelCount)
                repeat(channelCount) {
                    // Channel records match categories up to the tags, then add a flag byte,
                    // category, icon, EPG, number and direct URL; number uses Int.MIN_VALUE for
                    // null.
                    val providerIdString = stringAt(strings, input.readInt())!!
                    val streamId = stringAt(strings, input.readInt())!!
                    val rawName = stringAt(strings, input.readInt())!!
                    val nameString = stringAt(strings, input.readInt())!!
                    val country = countryAt(countries, input.readInt())
                    val quality = qualityAt(qualities, input.readByte().toInt())
                    val type = contentTypes[input.readByte().toInt()]
                    val tags = HashSet<String>()
                    repeat(input.readShort().toInt()) { tags.add(stringAt(strings, input.readInt())!!) }
                    // Bit flags: 1 event, 2 placeholder, 4 adult, 8 archive; for example 5 means
                    // event and adult.
                    val flags = input.readByte().toInt()
                    channels.add(
                        SortedChannel(
                            providerId = providerIdString,
                            streamId = streamId,
                            rawName = rawName,
                            name = nameString,
                            country = country,
                            quality = quality,
                            type = type,
                            tags = tags,
                            isEvent = flags and 1 != 0,
                            isPlaceholder = flags and 2 != 0,
                            categoryId = stringAt(strings, input.readInt()),
                            categoryName = stringAt(strings, input.readInt())!!,
                            iconUrl = stringAt(strings, input.readInt()),
                            epgId = stringAt(strings, input.readInt()),
                            number = input.readInt().takeIf { it != Int.MIN_VALUE },
                            isAdult = flags and 4 != 0,
                            hasArchive = flags and 8 != 0,
                            directUrl = stringAt(strings, input.readInt()),
                        ),
                    )
                }

                // Optional trailing section holding one raw group name per channel.
                val rawGroupSentinel = try {
                    // A file written with no raw groups ends right after the channels, so EOF
                    // gives null and the section is skipped.
                    input.readInt()
                } catch (e: EOFException) {
                    null
                }
                // Any other int here is ignored rather than rejected.
                if (rawGroupSentinel == TAIL_MAGIC) {
                    for (i in channels.indices) {
                        val rawGroup = stringAt(strings, input.readInt())
                        // rawGroup is set only here, by copying; a -1 index keeps the value the
                        // constructor defaulted to.
                        if (rawGroup != null) channels[i] = channels[i].copy(rawGroup = rawGroup)
                    }
                }

                SortedCatalog(categories, channels)
            }
        } catch (e: Exception) {
            // Bad indices, truncated data or any other parse failure delete the file, so the same
            // corrupt cache is not parsed again.
            file.delete()
            null
        } catch (oom: OutOfMemoryError) {
            null
        }
    }

    /**
     * Writes to a sibling .tmp file and renames it over the target only after the stream is
     * closed, so a failure while writing leaves the existing file in place; every error is
     * swallowed and the tmp file removed.
     */
    fun write(file: File, providerId: String, stamp: Stamp, catalog: SortedCatalog) {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            file.parentFile?.mkdirs()
            val strings = LinkedHashMap<String, Int>()
            // Each distinct string gets the next index in insertion order, e.g. "a","b","a" map to
            // 0,1,0, and null maps to -1; LinkedHashMap keeps keys in index order for the table
            // written later.
            fun str(v: String?): Int = if (v == null) -1 else strings.getOrPut(v) { strings.size }
            val countries = LinkedHashMap<Country, Int>()
            // Countries are shared by equality, so equal Country values are stored once.
            fun country(c: Country?): Int = if (c == null) -1 else countries.getOrPut(c) { countries.size }

            DataOutputStream(BufferedOutputStream(tmp.outputStream(), 65536)).use { output ->
                val body = ByteArrayOutputStream(catalog.channels.size * 40 + 4096)
                DataOutputStream(body).use { o ->
                    o.writeInt(catalog.categories.size)
                    catalog.categories.forEach { c ->
                        o.writeInt(str(c.providerId)); o.writeInt(str(c.id)); o.writeInt(str(c.rawName))
                        o.writeInt(str(c.name)); o.writeInt(str(c.variant)); o.writeInt(country(c.country))
                        // A null quality is written as byte -1, which readByte returns as -1 for
                        // qualityAt to map back to null.
                        o.writeByte(c.type.ordinal); o.writeByte(c.quality?.ordinal ?: -1)
                        o.writeShort(c.tags.size); c.tags.forEach { o.writeInt(str(it)) }
                        o.writeInt(c.channelCount)
                    }
                    o.writeInt(catalog.channels.size)
                    catalog.channels.forEach { c ->
                        o.writeInt(str(c.providerId)); o.writeInt(str(c.streamId)); o.writeInt(str(c.rawName))
                        o.writeInt(str(c.name)); o.writeInt(country(c.country)); o.writeByte(c.quality?.ordinal ?: -1)
                        o.writeByte(c.type.ordinal); o.writeShort(c.tags.size); c.tags.forEach { o.writeInt(str(it)) }
                        o.writeByte(
                            (if (c.isEvent) 1 else 0) or (if (c.isPlaceholder) 2 else 0) or
                                (if (c.isAdult) 4 else 0) or (if (c.hasArchive) 8 else 0),
                        )
                        o.writeInt(str(c.categoryId)); o.writeInt(str(c.categoryName)); o.writeInt(str(c.iconUrl))
                        o.writeInt(str(c.epgId)); o.writeInt(c.number ?: Int.MIN_VALUE); o.writeInt(str(c.directUrl))
                    }
                    // Written only when some channel has a raw group, so other files end after the
                    // channels, which read accepts via EOF; these strings are still indexed before
                    // the table is written.
                    if (catalog.channels.any { it.rawGroup != null }) {
                        o.writeInt(TAIL_MAGIC)
                        catalog.channels.forEach { o.writeInt(str(it.rawGroup)) }
                    }
                }

                // Header and tables come after the body is built, in the order read expects.
                output.writeInt(MAGIC)
                output.writeUTF(providerId)
                output.writeLong(stamp.fetchedAtMs)
                output.writeLong(stamp.sizeBytes)
                output.writeInt(strings.size)
                strings.keys.forEach { output.writeUTF(it) }
                output.writeInt(countries.size)
                countries.keys.forEach { c ->
                    output.writeUTF(c.code)
                    output.writeUTF(c.name)
                    // Empty string stands in for null here and the next boolean records which it
                    // was.
                    output.writeUTF(c.iso2.orEmpty())
                    output.writeBoolean(c.iso2 != null)
                    output.writeBoolean(c.isRegion)
                    output.writeBoolean(c.known)
                }
                // Appends the buffered body after the tables.
                body.writeTo(output)
            }
            // The target is deleted first because File.renameTo may fail when it exists; if the
            // rename still fails, the tmp file is removed and no cache file remains.
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) tmp.delete()
        } catch (e: Exception) {
            tmp.delete()
        } catch (oom: OutOfMemoryError) {
            tmp.delete()
        }
    }

    /**
     * Any negative index means null; an index past the table throws, which read treats as
     * corruption.
     */
    private fun stringAt(table: Array<String>, index: Int): String? =
        if (index < 0) null else table[index]

    private fun countryAt(table: Array<Country?>, index: Int): Country? =
        if (index < 0) null else table[index]

    private fun qualityAt(values: EnumEntries<Quality>, index: Int): Quality? =
        if (index < 0) null else values[index]
}
