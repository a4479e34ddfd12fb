/*
 * Holds a played stream's identity and metadata, and combines it with a position and clock time
 * into a WatchProgress record. The companion builds keys that tag movies and episodes per
 * provider.
 */
package com.selnovan.player

import com.selnovan.engine.WatchProgress

// Everything needed to build a WatchProgress for a played stream.
data class WatchTarget(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val posterUrl: String? = null,
    val kind: String,
    val providerId: String = "",
    val id: String = "",
    val ext: String = "",
    val seriesId: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val url: String = "",
    val durationHintMs: Long = 0,   // used when the reported duration is not positive
) {
    /**
     * Position is stored as given. A duration of 0 with a hint of 5400000 stores 5400000.
     */
    fun toProgress(positionMs: Long, durationMs: Long, nowMs: Long): WatchProgress =
        WatchProgress(
            key = key, title = title, subtitle = subtitle, posterUrl = posterUrl, kind = kind,
            providerId = providerId, id = id, ext = ext, seriesId = seriesId,
            season = season, episode = episode,
            positionMs = positionMs, durationMs = durationMs.takeIf { it > 0 } ?: durationHintMs,
            updatedMs = nowMs, url = url,
        )

    companion object {
        // Provider "p" and id "42" give "p:movie:42". The same id used as an episode gets a
        // different key.
        fun movieKey(providerId: String, id: String) = "$providerId:movie:$id"
        fun episodeKey(providerId: String, id: String) = "$providerId:episode:$id"
    }
}
