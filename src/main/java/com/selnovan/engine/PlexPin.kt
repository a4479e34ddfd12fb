package com.selnovan.engine

// ── PlexPin ───────────────────────────────────────────────────────────────────

/** Plex PIN-based auth flow. */
data class PlexPin(val id: Long, val code: String)
