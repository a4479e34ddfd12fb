/*
 * Stores and fetches files in a Dropbox account over HTTP, signing each request with a short-lived
 * access token got from a long-lived refresh token. authorizeUrl and exchangeCode run the sign-in
 * once, filling the refresh token, access token and expiry. read and write then go through open,
 * which calls token; token refreshes through form once the cached token has lapsed. A store built
 * without a refresh token must finish exchangeCode before read or write, or token throws
 * CloudAuthException.
 */
package com.selnovan.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import unnamed.Base64Codec;
import unnamed.DefaultsMarker;
import unnamed.Encodings;
import unnamed.JsonElements;
import unnamed.JsonFormat;
import unnamed.JsonMap;
import unnamed.JsonScalar;
import unnamed.NoArgFunction;
import unnamed.Numbers;
import unnamed.Streams;
import unnamed.Texts;

/**
 * Backup to the user's own Dropbox.
 *
 * Signing in goes through PKCE. That means there is no client secret to embed.
 * The user approves the app at Dropbox, and the code Dropbox hands back goes to
 * {@link #exchangeCode}.
 *
 * Every endpoint and the clock are parameters.
 */
public final class Dropbox implements CloudStore {
    /**
     * Cached bearer token and the epoch-millisecond moment after which token stops reusing it;
     * both are set by exchangeCode and by each refresh in token.
     */
    private String accessToken;
    private long accessUntil;
    private final String appKey;
    /**
     * Not final: exchangeCode replaces it with the refresh token from the exchange reply.
     */
    private String refreshToken;
    private final String authBase;
    private final String apiBase;
    private final String contentBase;
    private final NoArgFunction now;

    // Default arguments: each set bit in defaults takes the default for that parameter.
    public Dropbox(String appKey, String refreshToken, String authBase, String apiBase, String contentBase,
            NoArgFunction now, int defaults, DefaultsMarker marker) {
        // Bits 2, 4, 8, 0x10 and 0x20 select defaults for refreshToken, authBase, apiBase,
        // contentBase and now, in that order, and appKey always comes from the caller. For
        // example, defaults = 0x22 keeps the given endpoints but starts signed out, on the system
        // clock.
        this(appKey, (defaults & 2) != 0 ? null : refreshToken,
                (defaults & 4) != 0 ? "https://www.dropbox.com" : authBase,
                (defaults & 8) != 0 ? "https://api.dropboxapi.com" : apiBase,
                (defaults & 0x10) != 0 ? "https://content.dropboxapi.com" : contentBase,
                (defaults & 0x20) != 0 ? (NoArgFunction) () -> System.currentTimeMillis() : now);
    }

    public Dropbox(String appKey, String refreshToken, String authBase, String apiBase, String contentBase,
            NoArgFunction now) {
        this.appKey = appKey;
        this.refreshToken = refreshToken;
        this.authBase = authBase;
        this.apiBase = apiBase;
        this.contentBase = contentBase;
        this.now = now;
    }

    // The auth link the user opens. Only the hash of the verifier goes to
    // Dropbox here; the verifier itself is sent once the code is exchanged below.
    public final String authorizeUrl(String verifier) {
        try {
            // The challenge is the SHA-256 digest of the verifier's bytes, URL-safe Base64 encoded
            // with trailing '=' padding removed, so exchangeCode must later be given the same
            // verifier.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(Encodings.TEXT));
            String challenge = Texts.trimEnd(Base64Codec.encode(Base64Codec.URL_SAFE, digest), '=');
            return authBase + "/oauth2/authorize?client_id=" + appKey
                    + "&response_type=code&code_challenge=" + challenge
                    + "&code_challenge_method=S256&token_access_type=offline";
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String exchangeCode(String code, String verifier) {
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("code", Texts.trim(code).toString());
            fields.put("grant_type", "authorization_code");
            fields.put("code_verifier", verifier);
            fields.put("client_id", appKey);
            JsonMap output = form(apiBase + "/oauth2/token", fields);
            String token = string(output, "refresh_token");
            // A missing refresh_token marks failure, including an error reply that form parsed
            // into a map; the server's error_description is shown when present.
            if (token == null) {
                String description = string(output, "error_description");
                throw new CloudAuthException(description == null
                        ? "That code was not accepted. Check it and try again." : description);
            }
            refreshToken = token;
            accessToken = string(output, "access_token");
            long current = ((Number) now.invoke()).longValue();
            String expiresIn = string(output, "expires_in");
            Long seconds = expiresIn == null ? null : Numbers.toLongOrNull(expiresIn);
            // Expiry is the reported lifetime in milliseconds plus now, less one minute: with
            // expires_in 14400 and the clock at T this gives T + 14,340,000. A missing or
            // unparseable expires_in falls back to 14000 seconds.
            accessUntil = (seconds == null ? 14000L : seconds) * 1000L + current - 60000L;
            return token;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public byte[] read(String path) {
        try {
            // A leading '/' is added here, so callers pass the path without one; write builds its
            // path the same way.
            HttpURLConnection connection = open(contentBase + "/2/files/download",
                    "{\"path\":\"/" + jsonText(path) + "\"}", null);
            try {
                int code = connection.getResponseCode();
                // Tested before the 2xx check, so a 409 returns null instead of throwing.
                if (code == 409) {
                    // 409 (conflict) is read as no file.
                    return null;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("Dropbox answered HTTP " + code + ".");
                }
                try (InputStream input = connection.getInputStream()) {
                    return Streams.readBytes(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void write(String path, byte[] data) {
        try {
            HttpURLConnection connection = open(contentBase + "/2/files/upload",
                    "{\"path\":\"/" + jsonText(path) + "\",\"mode\":\"overwrite\",\"mute\":true}", data);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("Dropbox answered HTTP " + code + ".");
                }
                // Drain the response body.
                try (InputStream input = connection.getInputStream()) {
                    Streams.readBytes(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a bearer token for open, refreshing when the cache is empty or past accessUntil; a
     * refused refresh surfaces as CloudAuthException, not a raw HTTP error.
     */
    private String token() throws CloudAuthException {
        String access = accessToken;
        // The cache is reused only while now is strictly before accessUntil; the null accessToken
        // left by construction forces a refresh.
        if (access != null && ((Number) now.invoke()).longValue() < accessUntil) {
            return access;
        }
        String refresh = refreshToken;
        if (refresh == null) {
            throw new CloudAuthException("Not signed in to Dropbox.");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("grant_type", "refresh_token");
        fields.put("refresh_token", refresh);
        fields.put("client_id", appKey);
        JsonMap output = form(apiBase + "/oauth2/token", fields);
        String token = string(output, "access_token");
        // form turns an empty error body into an empty map, so such a refusal also arrives here as
        // a missing access_token.
        if (token == null) {
            throw new CloudAuthException("The Dropbox sign-in has expired. Sign in again.");
        }
        accessToken = token;
        long current = ((Number) now.invoke()).longValue();
        String expiresIn = string(output, "expires_in");
        Long seconds = expiresIn == null ? null : Numbers.toLongOrNull(expiresIn);
        // The token counts as expired a minute before Dropbox says it is.
        accessUntil = (seconds == null ? 14000L : seconds) * 1000L + current - 60000L;
        return token;
    }

    // On an error status the error body is parsed as well, so its fields
    // (such as error_description) can be read like those of a success.
    private JsonMap form(String url, Map<String, String> fields) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream stream = connection.getOutputStream()) {
                    // Fields are joined in insertion order, which LinkedHashMap keeps: for a
                    // refresh, grant_type comes first, then refresh_token, then client_id.
                    String query = fields.entrySet().stream()
                            .map(Dropbox::formField)
                            .collect(Collectors.joining("&"));
                    stream.write(query.getBytes(Encodings.TEXT));
                }
                int code = connection.getResponseCode();
                // Non-2xx replies are read from the error stream, which HttpURLConnection may
                // return as null; a null or blank body is parsed as {} so callers just see absent
                // fields.
                InputStream input = code >= 200 && code < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                String body = null;
                if (input != null) {
                    try (InputStream stream = input) {
                        body = new String(Streams.readBytes(stream), Encodings.TEXT);
                    }
                }
                if (body == null) {
                    body = "";
                }
                return JsonElements.asObject(JsonFormat.DEFAULT.parse(Texts.isBlank(body) ? "{}" : body));
            } finally {
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String formField(Map.Entry<String, String> entry) {
        try {
            // URLEncoder form encoding turns a space into '+' and percent-encodes '=' and '&'
            // inside keys or values, so they cannot split the body.
            return URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends an authenticated POST and returns the connection unread; the caller reads the status
     * and body and must disconnect it.
     */
    private HttpURLConnection open(String url, String apiArg, byte[] body) throws IOException, CloudAuthException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // token() may make its own refresh request first, and every header must be set before
        // getOutputStream connects, or HttpURLConnection throws IllegalStateException.
        connection.setRequestProperty("Authorization", "Bearer " + token());
        connection.setRequestProperty("Dropbox-API-Arg", apiArg);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setDoOutput(true);
        try (OutputStream stream = connection.getOutputStream()) {
            // A null body, as from read, still opens and closes the stream, sending an empty POST.
            if (body != null) {
                stream.write(body);
            }
        }
        return connection;
    }

    // Escapes a value for a JSON string in the Dropbox-API-Arg header;
    // anything outside printable ASCII goes as a \\u escape.
    private static String jsonText(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7E) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Gives text only for a JsonScalar; absent fields and non-scalar values give null.
     */
    private String string(JsonMap output, String name) {
        Object value = output.get(name);
        return value instanceof JsonScalar ? ((JsonScalar) value).content() : null;
    }

    /**
     * Rethrows its argument unchanged, since the unchecked cast to T lets checked exceptions pass
     * through methods that don't declare them. It never returns; the RuntimeException return type
     * lets callers write throw sneakyThrow(thrown).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
