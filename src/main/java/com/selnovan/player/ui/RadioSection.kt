package com.selnovan.player.ui

/** Sections of the Radio screen, each with a label and a short note. */
enum class RadioSection(val label: String, val note: String) {
    /**
     * Ordinal and entries order follow this declaration order, so reordering entries changes both.
     */
    POPULAR("Popular", "The most listened stations"),
    FAVORITES("Favorites", "Hold OK on a station to add it"),
    COUNTRIES("Countries", "Stations by country"),
    GENRES("Genres", "Pop, jazz, news, classical..."),
    SEARCH("Search", "Find a station by name"),
}
