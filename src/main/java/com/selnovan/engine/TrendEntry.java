/*
 * Immutable value holding a title, an original title, an optional year and a poster. Equality,
 * hashing and the text form are built from all four. The constructor rejects a null title,
 * original title or poster, so only year can be null, and equals and hashCode both allow for that.
 */
package com.selnovan.engine;

import java.util.Objects;

public final class TrendEntry {
    private final String originalTitle;
    private final String poster;
    private final String title;
    private final Integer year;

    /**
     * Each getClass() call throws NullPointerException on a null argument, while year is stored
     * without a check.
     */
    public TrendEntry(String title, String originalTitle, Integer year, String poster) {
        title.getClass();
        originalTitle.getClass();
        poster.getClass();
        this.title = title;
        this.originalTitle = originalTitle;
        this.year = year;
        this.poster = poster;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrendEntry)) {
            return false;
        }
        TrendEntry trendEntry = (TrendEntry) obj;
        if (Objects.equals(this.title, trendEntry.title) && Objects.equals(this.originalTitle, trendEntry.originalTitle) && Objects.equals(this.year, trendEntry.year)) {
            return Objects.equals(this.poster, trendEntry.poster);
        }
        return false;
    }

    public final String getOriginalTitle() {
        return this.originalTitle;
    }

    public final String getPoster() {
        return this.poster;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Integer getYear() {
        return this.year;
    }

    @Override
    public int hashCode() {
        // The hash works out to ((title*31 + originalTitle)*31 + year)*31 + poster over the field
        // hashes, with a null year counting as 0, so objects that are equal under equals share a
        // hash.
        int hash = (this.title.hashCode() * 31 + this.originalTitle.hashCode()) * 31;
        Integer year = this.year;
        return this.poster.hashCode() + ((hash + (year == null ? 0 : year.hashCode())) * 31);
    }

    @Override
    public String toString() {
        return "TrendEntry(title=" + title + ", originalTitle=" + originalTitle + ", year=" + year
                + ", poster=" + poster + ")";
    }
}
