package com.selnovan.engine;

import java.util.Locale;

import unnamed.StringOps;

public final class ServiceKey {
    public static final ServiceKey INSTANCE = new ServiceKey();

    private ServiceKey() {
    }

    // Reduces a URL to its bare host: no scheme, path, query, user info or port.
    public final String of(String url) {
        String lowerCase = StringOps.trim(url).toString().toLowerCase(Locale.ROOT);
        String raw = lowerCase;
        String h = StringOps.substringAfter(raw, "://", raw);
        String h2 = StringOps.substringBefore(h, '/');
        String h3 = StringOps.substringBefore(h2, '?');
        String h4 = StringOps.substringAfterLast(h3, '@', h3);
        String k = StringOps.substringBefore(h4, ':');
        return k;
    }
}
