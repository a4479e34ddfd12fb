/*
 * Holds one episode's metadata as an immutable value: identity, season and episode numbers, title,
 * file extension, and an optional duration, plot, image and air date. equals compares all nine
 * fields and hashCode folds in the same nine, so two episodes match as set or map keys only when
 * every field matches.
 */
package com.selnovan.engine;

import java.util.Objects;

public final class Episode {
    public Episode(String id, int season, int number, String title, String ext, Integer durationSecs, String plot, String imageUrl, String airDate) {
        this.id = id;
        this.season = season;
        this.number = number;
        this.title = title;
        this.ext = ext;
        this.durationSecs = durationSecs;
        this.plot = plot;
        this.imageUrl = imageUrl;
        this.airDate = airDate;
    }

    private final String id;

    public final String getId() {
        return this.id;
    }

    private final int season;

    public final int getSeason() {
        return this.season;
    }

    private final int number;

    public final int getNumber() {
        return this.number;
    }

    private final String title;

    public final String getTitle() {
        return this.title;
    }

    private final String ext;

    public final String getExt() {
        return this.ext;
    }

    /**
     * Boxed so an unknown length can be null; plot, imageUrl and airDate may be null as well, and
     * equals and hashCode both handle that.
     */
    private final Integer durationSecs;

    public final Integer getDurationSecs() {
        return this.durationSecs;
    }

    private final String plot;

    public final String getPlot() {
        return this.plot;
    }

    private final String imageUrl;

    public final String getImageUrl() {
        return this.imageUrl;
    }

    private final String airDate;

    public final String getAirDate() {
        return this.airDate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Episode that)) return false;
        if (!Objects.equals(this.id, that.id)) return false;
        if (this.season != that.season) return false;
        if (this.number != that.number) return false;
        if (!Objects.equals(this.title, that.title)) return false;
        if (!Objects.equals(this.ext, that.ext)) return false;
        if (!Objects.equals(this.durationSecs, that.durationSecs)) return false;
        if (!Objects.equals(this.plot, that.plot)) return false;
        if (!Objects.equals(this.imageUrl, that.imageUrl)) return false;
        if (!Objects.equals(this.airDate, that.airDate)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // id, title and ext are dereferenced without null checks, so hashing needs them set.
        // season and number are added as raw ints: with id hash h, season 1 and number 2, the
        // first three steps give (31h + 1) × 31 + 2.
        int result = id.hashCode();
        result = 31 * result + (season);
        result = 31 * result + (number);
        result = 31 * result + (title.hashCode());
        result = 31 * result + (ext.hashCode());
        result = 31 * result + (durationSecs == null ? 0 : durationSecs.hashCode());
        result = 31 * result + (plot == null ? 0 : plot.hashCode());
        result = 31 * result + (imageUrl == null ? 0 : imageUrl.hashCode());
        result = 31 * result + (airDate == null ? 0 : airDate.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, writing absent ones as null.
        return "Episode(" + "id=" + id + ", " + "season=" + season + ", " + "number=" + number + ", " + "title=" + title + ", " + "ext=" + ext + ", " + "durationSecs=" + durationSecs + ", " + "plot=" + plot + ", " + "imageUrl=" + imageUrl + ", " + "airDate=" + airDate + ")";
    }
}
