package com.selnovan.engine

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Checks for new Selnovan versions and downloads them so we can offer to install them.
 *
 * The manifest is a small JSON file fetched from `{baseUrl}/latest.json`. A manifest without a
 * positive version code, an APK address or a well-formed SHA-256 is ignored, and a downloaded APK
 * is kept only when its SHA-256 matches the manifest.
 */
object UpdateService {

    /**
     * ignoreUnknownKeys lets manifests with extra fields still decode; isLenient accepts JSON that
     * is not strictly formatted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // ═══════════════════════════════════════════════════════════ //
    //  Check                                                      //
    // ═══════════════════════════════════════════════════════════ //

    /**
     * Downloads and parses the update manifest from [baseUrl] for the installation given by
     * [id] and [kind].
     * Throws [IOException] on network/parse errors.
     */
    fun fetch(baseUrl: String, id: String? = null, kind: String? = null): UpdateManifest {
        // Only IOException is rewrapped below; other exceptions, such as an unparsable URL,
        // propagate unchanged.
        return try {
            val conn = open(manifestUrl(baseUrl, id, kind), readTimeout = 15_000)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                throw IOException("HTTP ${conn.responseCode}")
            }
            val body = conn.inputStream.use { ins ->
                val out = java.io.ByteArrayOutputStream()
                val tmp = ByteArray(8 * 1024)
                // The size is checked before each read, so at most 200,000 bytes plus one 8 KiB
                // chunk are kept. Anything beyond that is cut off.
                while (out.size() < 200_000) { val n = ins.read(tmp); if (n < 0) break; out.write(tmp, 0, n) }
                out.toString("UTF-8")
            }
            parse(body) ?: throw IOException("The update information is not readable.")
        } catch (e: IOException) {
            // Only our own "The update…" messages survive. Others, including "HTTP nnn", become
            // the generic connection message, with the original kept as the cause.
            val ours = (e.message ?: "").takeIf { it.startsWith("The update") }
            throw IOException(ours ?: "Could not check for updates. Check the internet connection.", e)
        }
    }

    /**
     * Parses and validates the manifest JSON [text]. Returns null if malformed/invalid.
     */
    fun parse(text: String): UpdateManifest? {
        // A decode failure of any kind yields null, the same as a manifest that fails the checks
        // below.
        val m = runCatching { json.decodeFromString<UpdateManifest>(text) }.getOrNull()
            ?: return null
        // Sanity: reject manifests with zero versionCode, blank apkUrl, or malformed sha256.
        return if (m.versionCode > 0 &&
            m.apkUrl.isNotBlank() &&
            m.sha256.length == 64 && m.sha256.all { it in "0123456789abcdefABCDEF" }
        ) m else null
    }

    /**
     * True only when [manifest] is strictly newer than [currentVersionCode].
     */
    fun isNewer(manifest: UpdateManifest, currentVersionCode: Int): Boolean =
        manifest.versionCode > currentVersionCode

    /**
     * True when [currentVersionCode] is below the release's minimum supported version code.
     */
    fun mustUpdate(manifest: UpdateManifest, currentVersionCode: Int): Boolean =
        manifest.minVersionCode > currentVersionCode

    /**
     * Returns the changelog entries strictly NEWER than [currentVersionCode], in changelog order.
     * If there are none, returns the manifest's first entry.
     */
    fun notesSince(manifest: UpdateManifest, currentVersionCode: Int): List<ReleaseNotes> {
        val newer = manifest.changelog.filter { it.versionCode > currentVersionCode }
        // When no entry is newer, the first changelog entry is shown instead. An empty changelog
        // gives an empty list.
        return newer.ifEmpty { manifest.changelog.take(1) }
    }

    // ═══════════════════════════════════════════════════════════ //
    //  Download                                                   //
    // ═══════════════════════════════════════════════════════════ //

    /**
     * Downloads the APK at [url] to [file]. Calls [onProgress] with
     * (bytesRead, totalBytes). If [isCancelled] returns true before a read, the download stops.
     * After download, verifies SHA-256 against [expectedSha256].
     * Returns the verified file. Throws [IOException] on download error or hash mismatch.
     */
    fun download(
        url: String,
        file: File,
        expectedSha256: String,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): File {
        file.parentFile?.mkdirs()
        // Never overwrite the old file in place: a network drop mid-way would leave it half
        // written. Write to a sibling and swap only once the bytes are on disk and verified.
        val part = File(file.path + ".part")
        // Removes leftovers from an earlier interrupted attempt so they are not appended to or
        // mistaken for a finished file.
        part.delete()

        var totalBytes = 0L
        val digest: MessageDigest
        try {
            val conn = open(url, readTimeout = 30_000)
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                throw IOException("The update could not be downloaded (HTTP ${conn.responseCode}).")
            }

            // When the server sends no length, the manifest size is reported as the total. If both
            // are unknown, onProgress receives a total of 0 or less.
            val contentLength = conn.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            digest = MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked only between reads. A stalled read returns only
                        // when data arrives or the 30 s read timeout expires.
                        if (isCancelled()) throw IOException("The download was cancelled.")
                        val bytesRead = input.read(buf)
                        if (bytesRead < 0) break
                        output.write(buf, 0, bytesRead)
                        // The hash is built while streaming, so the file is never read a second
                        // time.
                        digest.update(buf, 0, bytesRead)
                        totalBytes += bytesRead
                        onProgress(totalBytes, contentLength)
                    }
                }
            }
        } catch (e: IOException) {
            // The partial file is removed on any I/O failure, including cancellation, and the
            // original exception is rethrown with its message intact.
            part.delete()
            throw e
        }

        // When the size is known, a download of any other length is rejected.
        if (expectedSize > 0 && totalBytes != expectedSize)
            { part.delete(); throw IOException("The update file is incomplete. Try again.") }
        // 32 digest bytes become 64 lowercase hex characters, the same length that parse requires.
        // A byte of -1 formats as "ff".
        val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
        // Compared ignoring case because parse accepts upper-case hex in the manifest.
        if (!actualSha.equals(expectedSha256, ignoreCase = true)) {
            part.delete()
            throw IOException("The update file did not pass the safety check, so it was not installed.")
        }

        // The target is deleted first because File.renameTo may not replace an existing file.
        file.delete()
        if (!part.renameTo(file))
            { part.delete(); throw IOException("The update could not be saved.") }
        return file
    }

    // ═══════════════════════════════════════════════════════════ //
    //  Internal                                                   //
    // ═══════════════════════════════════════════════════════════ //

    /** The shared HTTP primitive every update-feature request goes through. */
    private fun open(url: String, readTimeout: Int): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            this.readTimeout = readTimeout
            // HttpURLConnection follows redirects only within the same protocol, not from http to
            // https or the reverse.
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Selnovan/1.0")
        }

    /**
     * Where to look for a new version, for a given installation.
     *
     * A null or blank [id] or [kind] is left out of the query; with neither, the plain manifest
     * address is used.
     */
    fun manifestUrl(baseUrl: String, id: String?, kind: String?): String {
        val base = baseUrl.trim().trimEnd('/') + "/latest.json"
        val query = listOfNotNull(
            id?.takeIf { it.isNotBlank() }?.let { "id=${java.net.URLEncoder.encode(it, "UTF-8")}" },
            kind?.takeIf { it.isNotBlank() }?.let { "kind=${java.net.URLEncoder.encode(it, "UTF-8")}" },
        )
        // With id "a b" and kind "tv", the result is ".../latest.json?id=a+b&kind=tv"; URLEncoder
        // turns the space into "+".
        return if (query.isEmpty()) base else "$base?${query.joinToString("&")}"
    }

    /**
     * Resolves the APK download address against [baseUrl]; relative paths are appended to it.
     * The result is accepted only if it is https, or http to a private/local-network host.
     * Otherwise the problem is reported and null is returned.
     */
    fun resolveApkUrl(baseUrl: String, manifest: UpdateManifest): String? {
        val base = baseUrl.trim().trimEnd('/')
        // Absolute http(s) addresses are used as given, with the scheme matched in any case.
        // Anything else is a path under the base: "/apk/v.apk" becomes base + "/apk/v.apk".
        val resolved = if (manifest.apkUrl.startsWith("http://", ignoreCase = true) ||
            manifest.apkUrl.startsWith("https://", ignoreCase = true))
            manifest.apkUrl
        else base + "/" + manifest.apkUrl.trimStart('/')
        val url = try {
            java.net.URI(resolved)
        } catch (_: Throwable) { null }
        if (url != null) {
            // A URI without a scheme matches neither check and is reported as insecure.
            val secure = url.scheme.equals("https", ignoreCase = true)
            val privateLan = url.scheme.equals("http", ignoreCase = true) &&
                HomeNetwork.isPrivateHost(url.host ?: "")
            return if (secure || privateLan) resolved
            else {
                ErrorReporter.report("The update must come from a secure (https) address.")
                null
            }
        } else {
            ErrorReporter.report("The update address is not valid.")
            return null
        }
    }
}
