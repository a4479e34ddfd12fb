/*
 * Maps a file name to "video", "audio", "image" or "other" by looking its lowercased extension up
 * in three fixed sets, tried in that order.
 */
package com.selnovan.engine;

import java.util.Locale;
import java.util.Set;

/**
 * Classifies a local file by its extension.
 */
public final class MediaKinds {

    private MediaKinds() {}

    public static final MediaKinds INSTANCE = new MediaKinds();

    private static final Set<String> video = Set.of(new String[]{"mkv", "mp4", "m4v", "avi", "mov", "ts",
            "m2ts", "mts", "wmv", "mpg", "mpeg", "webm", "flv", "3gp", "vob", "ogv", "divx"});
    private static final Set<String> audio = Set.of(new String[]{"mp3", "flac", "aac", "m4a", "ogg", "oga",
            "opus", "wav", "wma", "aiff", "alac"});
    private static final Set<String> image = Set.of(new String[]{"jpg", "jpeg", "png", "gif", "webp", "bmp"});

    /** "video" | "audio" | "image" | "other". */
    public static String of(String fileName) {
        // Takes the text after the last dot and lowercases it with the root locale, so
        // "Show.S01.MKV" gives "mkv" and "a.tar.gz" gives "gz"; no dot or a trailing dot gives "",
        // which matches no set and yields "other".
        String ext = (fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1)).toLowerCase(Locale.ROOT);
        if (video.contains(ext)) return "video";
        if (audio.contains(ext)) return "audio";
        if (image.contains(ext)) return "image";
        return "other";
    }
}
