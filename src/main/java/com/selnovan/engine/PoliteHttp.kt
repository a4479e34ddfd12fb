/*
 * Downloads provider files one at a time behind a single lock. download checks the cool-down, then
 * loops: it waits out the minimum gap since the last request, calls fetchOnce to stream one
 * attempt into the part file, and classifies the returned status code. Success renames the part
 * file onto dest. Rejection codes delete it and may set cooldownUntil. 429, 5xx and I/O failures
 * sleep and retry. lastRequestEnd and cooldownUntil persist across calls and are only touched
 * under the lock, and redact masks the URL and I/O messages in errors.
 */
package com.selnovan.engine

import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.GZIPInputStream
import kotlin.concurrent.withLock

/**
 * Serialised HTTP downloads from providers:
 *
 *  - one request at a time, with a minimum gap between requests,
 *  - 429 and 5xx → honour `Retry-After` (capped at a minute) or back off,
 *    and retry up to `maxAttempts` times,
 *  - 401, 403, 404 and 884 fail with [ProviderRejectedException] and start
 *    a cool-down during which further downloads fail fast,
 *  - streams every download to disk, writing `<dest>.part` and renaming it
 *    onto `dest` only once complete,
 *  - credentials in the URL are redacted from error messages.
 */
class PoliteHttp(
    private val userAgent: String = DEFAULT_USER_AGENT,
    private val minIntervalMs: Long = 1_500,
    private val maxAttempts: Int = 3,
    private val cooldownMs: Long = 15 * 60_000,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Downloads `url` into `dest`, creating parent dirs, via `<dest>.part`. */
    @Throws(ProviderCoolingDownException::class, ProviderRejectedException::class)
    fun download(
        url: String,
        dest: File,
        cooldownOn404: Boolean = true,
        onProgress: ((downloaded: Long, total: Long) -> Unit)? = null,
    ): Unit = throttled {
        // After a rejection, every download fails here until cooldownUntil passes; the exception
        // carries the milliseconds still left.
        val remaining = cooldownUntil - now()
        if (remaining > 0) throw ProviderCoolingDownException(remaining)
        dest.parentFile?.mkdirs()
        val tmp = File(dest.path + ".part")
        // With the default three attempts the waits are at least 2 s and then 8 s, because backoff
        // is multiplied by 4 after each retry.
        var backoff = 2_000L
        var lastError = "unknown error"
        var attempt = 0
        while (true) {
            attempt++
            waitForTurn()
            // Reset on each attempt; fetchOnce fills it from Retry-After, already in milliseconds.
            var retryAfter: Long? = null
            val code = try {
                fetchOnce(url, tmp, onProgress) { retryAfter = it }
            } catch (e: IOException) {
                lastError = redact(e.message ?: e.javaClass.simpleName)
                -1
            } finally {
                // Recorded even when the attempt threw, so waitForTurn spaces the next request
                // from the end of this one.
                lastRequestEnd = now()
            }
            when {
                code in 200..299 -> {
                    if (dest.exists()) dest.delete()
                    // A failed rename throws straight out of the loop instead of being retried.
                    if (!tmp.renameTo(dest)) throw IOException("Could not save ${dest.name}")
                    return@throttled
                }
                code == 401 || code == 403 || code == 404 ||
                    code == 884 -> {
                    tmp.delete()
                    // Callers can opt out of the cool-down for a 404.
                    if (code != 404 || cooldownOn404) cooldownUntil = now() + cooldownMs
                    throw ProviderRejectedException(code, "Provider answered HTTP $code for ${redact(url)}")
                }
                code == 429 || code in 500..599 || code == -1 -> {
                    // -1 marks an I/O failure; its message is already in lastError.
                    if (code != -1) lastError = "HTTP $code"
                    tmp.delete()
                    // Cleanup runs before this check, so the final attempt still removes its part
                    // file before giving up with the last recorded error.
                    if (attempt >= maxAttempts) {
                        throw IOException("Gave up after $attempt attempts ($lastError) for ${redact(url)}")
                    }
                    // Example: backoff 2000 with Retry-After 5 (5000 ms) waits 5000 ms,
                    // Retry-After 300 is capped to 60000, and a missing header leaves plain
                    // backoff.
                    val wait = maxOf(backoff, (retryAfter ?: 0L).coerceAtMost(60_000L))
                    sleep(wait)
                    backoff *= 4
                }
                else -> {
                    tmp.delete()
                    throw IOException("Unexpected HTTP $code for ${redact(url)}")
                }
            }
        }
    }

    private var lastRequestEnd = 0L
    private var cooldownUntil = 0L
    private val lock = ReentrantLock()

    private inline fun <T> throttled(block: () -> T): T {
        // Concurrent callers queue on this lock, so their requests and their sleeps run strictly
        // one after another.
        lock.withLock { return block() }
    }

    private fun waitForTurn() {
        // Example: a request that ended at t=10000 with the default 1500 ms makes a call at
        // t=10600 sleep 900 ms.
        val gap = lastRequestEnd + minIntervalMs - now()
        if (gap > 0) sleep(gap)
    }

    @Throws(IOException::class)
    private fun fetchOnce(
        url: String,
        tmp: File,
        onProgress: ((Long, Long) -> Unit)?,
        onRetryAfter: (Long) -> Unit,
    ): Int {
        val connection = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 120_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Encoding", "gzip")
        }
        return try {
            val code = connection.responseCode
            if (code == 429 || code in 500..599) {
                // Only the seconds form is used; an HTTP-date or malformed value fails
                // toLongOrNull and leaves retryAfter null.
                connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.let { onRetryAfter(it * 1000) }
            }
            if (code !in 200..299) {
                // Drain the error body before disconnecting.
                connection.errorStream?.use { error ->
                    val buffer = ByteArray(8192)
                    while (error.read(buffer) >= 0) {
                    }
                }
                return code
            }
            // Counting sits below the gzip decoder, so count measures bytes received, which
            // matches Content-Length rather than the decompressed size.
            val counter = CountingInputStream(connection.inputStream)
            // contentEncoding is null without the header, and Kotlin's nullable equals then picks
            // the plain stream.
            val body: InputStream = if (connection.contentEncoding.equals("gzip", ignoreCase = true)) {
                GZIPInputStream(counter)
            } else {
                counter
            }
            // Is -1 when the server sends no length, and is passed to onProgress unchanged.
            val total = connection.contentLengthLong
            body.use { input ->
                FileOutputStream(tmp).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Starting at 0 makes the first chunk report at once; later reports come at
                    // most every 120 ms.
                    var lastReport = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        val at = now()
                        if (onProgress != null && at - lastReport >= 120) {
                            onProgress(counter.count, total)
                            lastReport = at
                        }
                    }
                }
            }
            // Ensures the callback sees the full count even when the last chunk fell inside the
            // 120 ms window.
            onProgress?.invoke(counter.count, total)
            code
        } finally {
            connection.disconnect()
        }
    }

    private class CountingInputStream(input: InputStream) :
        FilterInputStream(input) {
        @Volatile
        var count = 0L

        override fun read(): Int = super.read().also { if (it >= 0) count++ }
        /**
         * FilterInputStream.read(byte[]) delegates to this overload, so bulk reads are counted
         * once.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count += it }
    }

    companion object {
        const val DEFAULT_USER_AGENT =
            "Selnovan/0.1 (Android TV)"

        /** Redacts credential-bearing pieces of Xtream URLs for logs:
         *  `password=…` and the password in the `/live|movie|series/user/pass/` path. */
        fun redact(text: String): String = text
            .replace(Regex("(?i)(password=)[^&\\s]*"), "$1***")
            .replace(Regex("(?i)(/(?:live|movie|series)/[^/\\s]+/)[^/\\s]+(/)"), "$1***$2")
    }
}
