/*
 * Lists the podcast sections, each pairing the short display label with a one-line note that
 * describes what the section offers.
 */
package com.selnovan.player.ui

/** A podcast section with its label and short note. */
enum class PodSection(val label: String, val note: String) {
    POPULAR("Popular", "The most listened shows"),
    CATEGORIES("Categories", "Comedy, news, true crime, science..."),
    NEW("New episodes", "Latest from shows you follow"),
    COUNTRIES("Countries", "Top shows of any country"),
    FOLLOWED("Following", "Shows you follow"),
    LINK("Add by link", "Paste a show's RSS address"),
    SEARCH("Search", "Find a show by name"),
}
