package com.selnovan.player.ui

/** The sections of the settings screen, each with a label and a short hint. */
enum class Section(val label: String, val hint: String) {
    /**
     * Entries keep declaration order in values() and ordinal, so reordering them here changes
     * both.
     */
    GENERAL("General", "Start screen, clock, sounds"),
    PLAYBACK("Playback", "Preview, decoder, stream, buffer"),
    LIVE("Live TV", "Guide, refresh, blocked items"),
    SOURCES("Sources", "Online sources and media"),
    PROFILES("Profiles", "This profile"),
    SYNC("Sync", "Same profiles on every TV"),
    PARENTAL("Parental controls", "Kids profiles and limits"),
    ABOUT("About", "Version and reset")
}
