package com.selnovan.engine;

import unnamed.fy0;
import unnamed.ol1;
import unnamed.qg2;

/**
 * Value holder in which title, originalTitle and poster are required and year is optional.
 */
public final class TrendEntry {
    private final String originalTitle;
    private final String poster;
    private final String title;
    private final Integer year;

    /**
     * getClass() throws NullPointerException for a null title, originalTitle or poster. A null
     * year is stored as is.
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
        if (ol1.f(this.title, trendEntry.title) && ol1.f(this.originalTitle, trendEntry.originalTitle) && ol1.f(this.year, trendEntry.year)) {
            return ol1.f(this.poster, trendEntry.poster);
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
        int hash = qg2.e(this.originalTitle, this.title.hashCode() * 31, 31);
        Integer year = this.year;
        // A null year adds 0, so an entry with no year and one with year 0 hash alike but are
        // still unequal.
        return this.poster.hashCode() + ((hash + (year == null ? 0 : year.hashCode())) * 31);
    }

    @Override
    public String toString() {
        String title = this.title;
        String originalTitle = this.originalTitle;
        Integer year = this.year;
        String poster = this.poster;
        StringBuilder builder = fy0.m("TrendEntry(title=", title, ", originalTitle=", originalTitle, ", year=");
        builder.append(year);
        builder.append(", poster=");
        builder.append(poster);
        builder.append(")");
        return builder.toString();
    }
}
