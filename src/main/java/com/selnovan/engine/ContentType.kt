/*
 * Defines the content categories; each constant carries a fixed label string for display.
 */
package com.selnovan.engine

/** Content categories with their display labels. */
enum class ContentType(val label: String) {
    ADULT("Adult"),
    EVENT("Live events / PPV"),
    KIDS("Kids"),
    NEWS("News"),
    SPORTS("Sports"),
    MUSIC("Music"),
    MOVIES("Movies"),
    SERIES("Series"),
    DOCUMENTARY("Documentary"),
    RELIGIOUS("Religious"),
    GENERAL("General"),
}
