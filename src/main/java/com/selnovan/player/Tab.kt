package com.selnovan.player

/**
 * These are the top-level sections with their display labels. Most labels equal the name, but LIVE
 * and MEDIA differ.
 */
enum class Tab(val label: String) {
    HOME("HOME"),
    LIVE("LIVE TV"),
    MOVIES("MOVIES"),
    SERIES("SERIES"),
    MEDIA("MY MEDIA"),
    RADIO("RADIO"),
    PODCASTS("PODCASTS"),
    BOOKS("BOOKS"),
    ARCHIVE("ARCHIVE"),
    DISCOVER("DISCOVER"),
    SETTINGS("SETTINGS"),
    SEARCH("SEARCH"),
}
