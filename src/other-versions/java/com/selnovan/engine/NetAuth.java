package com.selnovan.engine;

import java.util.List;

import unnamed.EmptyListHolder;
import unnamed.Equality;
import unnamed.StringFunctions;
import unnamed.StringHelpers;

/** Resolves auth for the configured local sources. */
public final class NetAuth {
    private NetAuth() {}
    public static final NetAuth INSTANCE = new NetAuth();

    /**
     * Swapped whole by set; readers iterate whichever list they last read, so a list must not
     * change after it is passed in.
     */
    private static volatile List<LocalSource> sources = EmptyListHolder.INSTANCE;

    public void set(List<LocalSource> next) {
        sources = next;
    }

    /** `Authorization: Basic …` for a URL under a WebDAV source (null otherwise). */
    public String basicFor(String urlString) {
        for (LocalSource s : sources) {
            // Only webdav sources with a non-empty username give a header, and the first match in
            // list order wins.
            if (!Equality.areEqual(s.getKind(), "webdav")) continue;
            if (s.getUsername().length() <= 0) continue;
            String root = StringFunctions.trimEnd(s.getHost(), '/');
            if (root.length() <= 0) continue;
            if (StringHelpers.startsWith(urlString, root, false)
                    && (urlString.length() == root.length()
                        || "/?#".indexOf(urlString.charAt(root.length())) >= 0)) {
                return "Basic " + NetSharesKt.basicValue(s.getUsername(), s.getPassword());
            }
        }
        return null;
    }

    /** The SMB source matching host and port, or null. */
    public LocalSource smbFor(String host, int port) {
        for (LocalSource s : sources) {
            if (!Equality.areEqual(s.getKind(), "smb")) continue;
            if (!StringHelpers.textEquals(s.getHost(), host)) continue;
            // A source port of 0, or a requested port of 0 or less, matches any port.
            if (s.getPort() != 0 && port > 0 && s.getPort() != port) continue;
            return s;
        }
        return null;
    }

    /** Jellyfin token for a URL, looked up among the current sources. */
    public String jellyfinTokenFor(String urlString) {
        return Jellyfin.INSTANCE.tokenFor(urlString, sources);
    }

    public String plexTokenFor(String urlString) {
        return Plex.INSTANCE.tokenFor(urlString, sources);
    }
}
