package com.selnovan.player.ui

/** The sections of Book mode: popular books, new books, the saved books, or a search. */
enum class BookSection(val label: String, val note: String) {
    /**
     * Declaration order fixes the ordinal and entries order, so reordering changes both.
     */
    POPULAR("Popular", "The most listened books"),
    NEWEST("New books", "The latest free audiobooks"),
    SHELF("My books", "Books you saved"),
    SEARCH("Search", "By title or author"),
}
