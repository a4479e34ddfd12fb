/*
 * Immutable value holder for a movie's descriptive and technical metadata: thirteen fields set
 * once through the constructor, exposed through getters, and compared, hashed and printed field by
 * field. Nothing is checked on construction, so any field may be null; equals and hashCode treat
 * null as a value of its own, so two instances built from the same arguments are equal and hash
 * alike.
 */
package com.selnovan.engine;

import java.util.List;
import java.util.Objects;

/**
 * Cinema metadata for a movie.
 */
public final class MovieDetails {
    private final String plot;
    private final String genre;
    private final String cast;
    private final String director;
    private final String releaseDate;
    /**
     * Boxed types let duration, rating, dimensions and channel count be null when unknown, which
     * the primitive types could not express.
     */
    private final Integer durationSecs;
    private final Double rating;
    /**
     * Kept as the reference passed in, so later changes to that list by its owner show up through
     * getBackdrops and change equals and hashCode.
     */
    private final List<String> backdrops;
    private final String posterUrl;
    private final Integer width;
    private final Integer height;
    private final Integer audioChannels;
    private final String videoCodec;

    public MovieDetails(String plot, String genre, String cast, String director,
                        String releaseDate, Integer durationSecs, Double rating,
                        List<String> backdrops, String posterUrl, Integer width,
                        Integer height, Integer audioChannels, String videoCodec) {
        this.plot = plot;
        this.genre = genre;
        this.cast = cast;
        this.director = director;
        this.releaseDate = releaseDate;
        this.durationSecs = durationSecs;
        this.rating = rating;
        this.backdrops = backdrops;
        this.posterUrl = posterUrl;
        this.width = width;
        this.height = height;
        this.audioChannels = audioChannels;
        this.videoCodec = videoCodec;
    }

    public String getPlot() { return plot; }
    public String getGenre() { return genre; }
    public String getCast() { return cast; }
    public String getDirector() { return director; }
    public Integer getDurationSecs() { return durationSecs; }
    public Double getRating() { return rating; }
    public List<String> getBackdrops() { return backdrops; }
    public String getPosterUrl() { return posterUrl; }
    public Integer getWidth() { return width; }
    public Integer getHeight() { return height; }
    public Integer getAudioChannels() { return audioChannels; }
    public String getVideoCodec() { return videoCodec; }

    @Override
    public boolean equals(Object o) {
        // Same-instance shortcut; the instanceof test also rejects null, and because the class is
        // final no subclass can break symmetry.
        if (this == o) return true;
        if (!(o instanceof MovieDetails)) return false;
        MovieDetails other = (MovieDetails) o;
        // Objects.equals treats two nulls as equal, so absent fields match each other; rating goes
        // through Double.equals, under which NaN equals NaN and 0.0 differs from -0.0.
        if (!Objects.equals(plot, other.plot)) return false;
        if (!Objects.equals(genre, other.genre)) return false;
        if (!Objects.equals(cast, other.cast)) return false;
        if (!Objects.equals(director, other.director)) return false;
        if (!Objects.equals(releaseDate, other.releaseDate)) return false;
        if (!Objects.equals(durationSecs, other.durationSecs)) return false;
        if (!Objects.equals(rating, other.rating)) return false;
        if (!Objects.equals(backdrops, other.backdrops)) return false;
        if (!Objects.equals(posterUrl, other.posterUrl)) return false;
        if (!Objects.equals(width, other.width)) return false;
        if (!Objects.equals(height, other.height)) return false;
        if (!Objects.equals(audioChannels, other.audioChannels)) return false;
        return Objects.equals(videoCodec, other.videoCodec);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order as (result + hash) * 31, with null counting as 0
        // and int overflow wrapping; if only plot is set with hash h the result is h * 31^12, and
        // if only videoCodec is set it is just that string's hash.
        int result = (plot == null ? 0 : plot.hashCode()) * 31;
        result = (result + (genre == null ? 0 : genre.hashCode())) * 31;
        result = (result + (cast == null ? 0 : cast.hashCode())) * 31;
        result = (result + (director == null ? 0 : director.hashCode())) * 31;
        result = (result + (releaseDate == null ? 0 : releaseDate.hashCode())) * 31;
        result = (result + (durationSecs == null ? 0 : durationSecs.hashCode())) * 31;
        result = (result + (rating == null ? 0 : rating.hashCode())) * 31;
        result = (result + (backdrops == null ? 0 : backdrops.hashCode())) * 31;
        result = (result + (posterUrl == null ? 0 : posterUrl.hashCode())) * 31;
        result = (result + (width == null ? 0 : width.hashCode())) * 31;
        result = (result + (height == null ? 0 : height.hashCode())) * 31;
        result = (result + (audioChannels == null ? 0 : audioChannels.hashCode())) * 31;
        return result + (videoCodec == null ? 0 : videoCodec.hashCode());
    }

    @Override
    public String toString() {
        // Lists all thirteen fields, with backdrops printed by the list's own toString and nulls
        // shown as "null".
        return "MovieDetails(plot=" + plot + ", genre=" + genre + ", cast=" + cast
                + ", director=" + director + ", releaseDate=" + releaseDate
                + ", durationSecs=" + durationSecs + ", rating=" + rating
                + ", backdrops=" + backdrops + ", posterUrl=" + posterUrl
                + ", width=" + width + ", height=" + height
                + ", audioChannels=" + audioChannels + ", videoCodec=" + videoCodec + ")";
    }
}
