package com.selnovan.engine

import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Reads Xtream's `get_short_epg` answer: `epg_listings` with Base64 titles and descriptions,
 * times as Unix `start_timestamp`/`stop_timestamp` or as `start`/`end` in the server's zone.
 */
object EpgParser {

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** The programme on air at [nowSec] and the one after it; null when the listing has neither. */
    fun parse(input: InputStream, nowSec: Long, tz: ZoneId): NowNext? {
        val root = Json.parseToJsonElement(input.readBytes().toString(Charsets.UTF_8)) as? JsonObject ?: return null
        val programs = (root["epg_listings"] ?: return null).jsonArray.mapNotNull { e ->
            val o = e.jsonObject
            val start = time(o, "start_timestamp", "start", tz) ?: return@mapNotNull null
            val end = time(o, "stop_timestamp", "end", tz) ?: return@mapNotNull null
            GuideProgram(text(o, "title"), text(o, "description"), start, end)
        }.sortedBy { it.startSec }
        val now = programs.firstOrNull { nowSec >= it.startSec && nowSec < it.endSec }
        val next = programs.firstOrNull { it.startSec >= (now?.endSec ?: nowSec) }
        return if (now == null && next == null) null else NowNext(now, next)
    }

    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    private fun time(o: JsonObject, unixKey: String, textKey: String, tz: ZoneId): Long? =
        str(o, unixKey)?.toLongOrNull()
            ?: str(o, textKey)?.let { runCatching { LocalDateTime.parse(it, stamp).atZone(tz).toEpochSecond() }.getOrNull() }

    private fun text(o: JsonObject, key: String): String {
        val raw = str(o, key) ?: return ""
        return runCatching { String(Base64.getMimeDecoder().decode(raw), Charsets.UTF_8) }.getOrDefault(raw).trim()
    }
}
