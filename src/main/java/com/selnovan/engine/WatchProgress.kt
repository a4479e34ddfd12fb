package com.selnovan.engine

import kotlinx.serialization.Serializable

/** Where one title was left: enough to list it under "continue watching" and to play it again. */
@Serializable
data class WatchProgress(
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
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedMs: Long = 0,
    val url: String = "",
) {
    /** 0..1 of the way through; 0 when the length is unknown. */
    val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Watched to the end (the last 5%). */
    val finished: Boolean get() = durationMs > 0 && fraction >= 0.95f

    /** Started and not finished, so it can be picked up again. */
    val resumable: Boolean get() = positionMs > 0 && !finished
}
