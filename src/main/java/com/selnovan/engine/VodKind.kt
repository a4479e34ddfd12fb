/*
 * Lists the two content kinds, each with a tag and label.
 */
package com.selnovan.engine

enum class VodKind(val tag: String, val label: String) {
    MOVIE("movie", "Movies"),
    SERIES("series", "Series"),
}
