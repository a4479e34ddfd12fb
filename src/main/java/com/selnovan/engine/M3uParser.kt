package com.selnovan.engine

import java.io.Reader

/**
 * Reads an M3U playlist: each `#EXTINF` line (with `tvg-id`, `tvg-logo`, `group-title` and the
 * name after the last comma) followed by its stream URL. Groups become the categories.
 */
object M3uParser {

    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(providerId: String, reader: Reader): RawCatalog {
        val categories = LinkedHashMap<String, Category>()
        val channels = ArrayList<RawChannel>()
        var info: String? = null
        reader.buffered().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.startsWith("#") -> Unit
                else -> {
                    val inf = info ?: return@forEach
                    info = null
                    val attrs = attr.findAll(inf.substringBeforeLast(',', inf)).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
                    val group = attrs["group-title"].orEmpty()
                    if (group.isNotEmpty()) categories.getOrPut(group) { Category(providerId, group, group) }
                    channels += RawChannel(
                        providerId = providerId,
                        streamId = (channels.size + 1).toString(),
                        name = inf.substringAfterLast(',', "").trim().ifEmpty { attrs["tvg-name"].orEmpty() },
                        iconUrl = attrs["tvg-logo"]?.takeIf { it.isNotEmpty() },
                        epgId = attrs["tvg-id"]?.takeIf { it.isNotEmpty() },
                        categoryId = group.takeIf { it.isNotEmpty() },
                        number = channels.size + 1,
                        isAdult = false,
                        hasArchive = false,
                        directUrl = line,
                    )
                }
            }
        }
        return RawCatalog(categories.values.toList(), channels)
    }
}
