/*
 * Turns saved WatchProgress back into a WatchTarget for replay, with durationMs carried over as
 * the hint. It also formats times and episode codes for display.
 */
package com.selnovan.player

import com.selnovan.engine.WatchProgress

// Mapping and formatting helpers for watch progress.

fun WatchProgress.toTarget(): WatchTarget = WatchTarget(
    key = key, title = title, subtitle = subtitle, posterUrl = posterUrl, kind = kind,
    providerId = providerId, id = id, ext = ext, seriesId = seriesId,
    season = season, episode = episode, url = url, durationHintMs = durationMs,
)

// 0:00 / 1:23 / 1:23:45
fun formatTime(ms: Long): String {
    // Negative input clamps to 0. For example, 3725000 ms is 3725 s, which formats as 1:02:05.
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/**
 * The padding sets a minimum width only, so S01E05 pads while S10E123 prints in full.
 */
fun episodeLabel(season: Int, episode: Int): String = "S%02dE%02d".format(season, episode)
