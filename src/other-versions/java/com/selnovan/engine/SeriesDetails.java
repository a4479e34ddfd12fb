/*
 * Immutable description of a series: text details, an optional rating, images, and a list of
 * seasons. getAllEpisodes flattens the seasons, and episodeAfter uses that list to find the next
 * episode to play by season and number. equals and hashCode cover all ten fields, including title
 * and releaseDate, which have no getters.
 */
package com.selnovan.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CollectionSupport;
import unnamed.DataClassSupport;
import unnamed.LangSupport;
import unnamed.MutableCollectionSupport;
import unnamed.SelectorLambda;

public final class SeriesDetails {
    private final String title;
    private final String plot;
    private final String genre;
    private final String cast;
    private final String director;
    private final String releaseDate;
    /**
     * Nullable; a null rating counts as 0 in hashCode.
     */
    private final Double rating;
    private final String posterUrl;
    private final List<String> backdrops;
    private final List<Season> seasons;

    public SeriesDetails(String title, String plot, String genre, String cast, String director, String releaseDate, Double rating, String posterUrl, List<String> backdrops, List<Season> seasons) {
        this.title = title;
        this.plot = plot;
        this.genre = genre;
        this.cast = cast;
        this.director = director;
        this.releaseDate = releaseDate;
        this.rating = rating;
        this.posterUrl = posterUrl;
        this.backdrops = backdrops;
        this.seasons = seasons;
    }

    public final String getPlot() {
        return this.plot;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final String getCast() {
        return this.cast;
    }

    public final String getDirector() {
        return this.director;
    }

    public final Double getRating() {
        return this.rating;
    }

    public final String getPosterUrl() {
        return this.posterUrl;
    }

    public final List<String> getBackdrops() {
        return this.backdrops;
    }

    public final List<Season> getSeasons() {
        return this.seasons;
    }

    /**
     * Builds a new list on each call, in season-list order then each season's own episode order.
     * Specials are included.
     */
    public final List<Episode> getAllEpisodes() {
        ArrayList<Episode> list = new ArrayList<>();
        for (Season season : this.seasons) {
            MutableCollectionSupport.addAll(list, season.getEpisodes());
        }
        return list;
    }

    /**
     * Boxes the episode's season as a Comparable sort key.
     */
    public static Comparable seasonOf(Episode episode) {
        return episodeAfter$seasonKey(episode);
    }

    /**
     * Boxes the episode's number as a Comparable sort key.
     */
    public static Comparable numberOf(Episode episode) {
        return episodeAfter$numberKey(episode);
    }

    private static Comparable episodeAfter$seasonKey(Episode episode) {
        return Integer.valueOf(episode.getSeason());
    }

    private static Comparable episodeAfter$numberKey(Episode episode) {
        return Integer.valueOf(episode.getNumber());
    }

    // First episode after the given one, ordered by season and number; specials (season 0) only count from season 0.
    public final Episode episodeAfter(int season, int number) {
        ArrayList<Episode> candidates = new ArrayList<>();
        for (Episode it : getAllEpisodes()) {
            // When starting from a regular season, season-0 specials are dropped, so the result
            // never jumps back into specials. When starting from season 0, every episode stays a
            // candidate.
            if (it.getSeason() > 0 || season == 0) {
                candidates.add(it);
            }
        }
        // The scan below relies on this ascending order: the first episode past the starting point
        // is the nearest next one.
        Iterator it2 = CollectionSupport.sortedWith(candidates, LangSupport.compareBy(new SelectorLambda((byte) 2), new SelectorLambda((byte) 3))).iterator();
        while (it2.hasNext()) {
            Episode it3 = (Episode) it2.next();
            // With season 1 holding episodes 1–3 and season 2 holding episodes 1–2, (1,3) gives
            // S2E1 and (1,1) gives S1E2. (0,5) gives S0E6 if it exists, otherwise S1E1.
            if (it3.getSeason() > season || (it3.getSeason() == season && it3.getNumber() > number)) {
                return it3;
            }
        }
        // No later episode exists, or the series has no candidates at all.
        return null;
    }

    @Override
    public String toString() {
        String title = this.title;
        String plot = this.plot;
        String genre = this.genre;
        String cast = this.cast;
        String director = this.director;
        String releaseDate = this.releaseDate;
        Double rating = this.rating;
        String posterUrl = this.posterUrl;
        List<String> backdrops = this.backdrops;
        List<Season> seasons = this.seasons;
        return ("SeriesDetails(title=" + title + ", plot=" + plot + ", genre=" + genre + ", cast=" + cast + ", director=" + director + ", releaseDate=" + releaseDate + ", rating=" + rating + ", posterUrl=" + posterUrl + ", backdrops=" + backdrops + ", seasons=" + seasons + ")");
    }

    @Override
    public int hashCode() {
        // title and seasons must be non-null, or hashing throws; the other strings and rating may
        // be null and add 0.
        int result = this.title.hashCode() * 31;
        String plot = this.plot;
        int result2 = (result + (plot == null ? 0 : plot.hashCode())) * 31;
        String genre = this.genre;
        int result3 = (result2 + (genre == null ? 0 : genre.hashCode())) * 31;
        String cast = this.cast;
        int result4 = (result3 + (cast == null ? 0 : cast.hashCode())) * 31;
        String director = this.director;
        int result5 = (result4 + (director == null ? 0 : director.hashCode())) * 31;
        String releaseDate = this.releaseDate;
        int result6 = (result5 + (releaseDate == null ? 0 : releaseDate.hashCode())) * 31;
        Double rating = this.rating;
        int result7 = (result6 + (rating == null ? 0 : rating.hashCode())) * 31;
        String posterUrl = this.posterUrl;
        int result8 = (result7 + (posterUrl == null ? 0 : posterUrl.hashCode())) * 31;
        int result9 = DataClassSupport.hashStep(this.backdrops, result8, 31);
        // seasons is added last without a further multiply by 31, matching how the earlier steps
        // already multiplied ahead.
        return this.seasons.hashCode() + result9;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SeriesDetails)) return false;
        SeriesDetails seriesDetails = (SeriesDetails) other;
        if (!LangSupport.areEqual(this.title, seriesDetails.title)) return false;
        if (!LangSupport.areEqual(this.plot, seriesDetails.plot)) return false;
        if (!LangSupport.areEqual(this.genre, seriesDetails.genre)) return false;
        if (!LangSupport.areEqual(this.cast, seriesDetails.cast)) return false;
        if (!LangSupport.areEqual(this.director, seriesDetails.director)) return false;
        if (!LangSupport.areEqual(this.releaseDate, seriesDetails.releaseDate)) return false;
        if (!LangSupport.areEqual(this.rating, seriesDetails.rating)) return false;
        if (!LangSupport.areEqual(this.posterUrl, seriesDetails.posterUrl)) return false;
        if (!LangSupport.areEqual(this.backdrops, seriesDetails.backdrops)) return false;
        if (!LangSupport.areEqual(this.seasons, seriesDetails.seasons)) return false;
        return true;
    }
}
