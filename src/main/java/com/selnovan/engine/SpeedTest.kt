package com.selnovan.engine

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Measures real download throughput by streaming a large public file for a few
 * seconds and timing it — no protocol, no account.
 */
object SpeedTest {

    /** A few mirrors so one outage doesn't ruin the test. */
    val DEFAULT_URLS = listOf(
        "https://speed.cloudflare.com/__down?bytes=50000000", // 50 MB
        "https://proof.ovh.net/files/100Mb.dat",
    )

    /**
     * Runs the test. [maxSeconds] caps wall time so it never hangs on a slow
     * link. [onProgress] reports (mbpsSoFar, fraction 0..1) for a live gauge.
     * Throws [IOException] if no mirror is reachable.
     */
    fun run(
        urls: List<String> = DEFAULT_URLS,
        maxSeconds: Double = 8.0,
        onProgress: (mbps: Double, fraction: Float) -> Unit = { _, _ -> },
    ): SpeedResult {
        var lastError: Exception? = null
        // Any exception, including a non-200 status, moves on to the next mirror; an empty list
        // throws with no cause.
        for (url in urls) {
            try {
                return measure(url, maxSeconds, onProgress)
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw IOException("The speed test could not reach a test server. " +
            "Check the internet connection.", lastError)
    }

    private fun measure(
        url: String,
        maxSeconds: Double,
        onProgress: (Double, Float) -> Unit,
    ): SpeedResult {
        val start = System.nanoTime()
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 8_000
            setRequestProperty("User-Agent", "Selnovan/1.0")
        }
        val code = conn.responseCode
        if (code != 200) {
            conn.errorStream?.close()
            conn.disconnect()
            throw IOException("HTTP $code")
        }

        // Time until the response status ≈ latency proxy.
        val latencyMs = (System.nanoTime() - start) / 1_000_000

        val buffer = ByteArray(64 * 1024)
        val measureStart = System.nanoTime()
        var bytes = 0L
        // Throughput is measured over a window that starts after the
        // [warmupSeconds] period (TCP slow-start, DNS, TLS), not from connection open.
        val warmupSeconds = 1.0
        var windowStart = 0L
        var windowBytes = 0L

        conn.inputStream.use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                bytes += read
                val sinceMeasure = (System.nanoTime() - measureStart) / 1e9
                if (sinceMeasure >= warmupSeconds) {
                    // The read that ends warm-up is dropped because the window starts after it, so
                    // its bytes would inflate the rate.
                    if (windowStart == 0L) {
                        windowStart = System.nanoTime() // warm-up over: restart the window
                        windowBytes = 0L
                    } else {
                        windowBytes += read
                    }
                    val elapsed = (System.nanoTime() - windowStart) / 1e9
                    // Waiting 0.2 s keeps tiny elapsed times from producing huge early readings.
                    if (elapsed > 0.2) {
                        // Bytes to megabits per second: 2,500,000 bytes in 2 s gives 2.5e6 × 8 / 2
                        // / 1e6 = 10 Mbps.
                        val mbps = windowBytes * 8 / elapsed / 1_000_000.0
                        onProgress(mbps, (sinceMeasure / maxSeconds).toFloat().coerceIn(0f, 1f))
                    }
                }
                // The budget is checked only between reads, so a stalled read can overrun it by up
                // to readTimeout.
                if (sinceMeasure >= maxSeconds) break // stop after the budget
            }
        }

        val end = System.nanoTime()
        // A download that finishes within warm-up falls back to all bytes, timed from
        // measureStart.
        val elapsed = (if (windowStart > 0) end - windowStart else end - measureStart) / 1e9
        val counted = if (windowStart > 0) windowBytes else bytes
        // Throwing here lets run try the next mirror.
        if (elapsed <= 0.0 || counted <= 0L) throw IOException("No data")

        val mbps = counted * 8 / elapsed / 1_000_000.0
        return SpeedResult(mbps = mbps, latencyMs = latencyMs, bytes = bytes, seconds = elapsed)
    }

    /** Human verdict keyed off measured Mbps. */
    fun verdict(mbps: Double): String = when {
        // Each bound is exclusive, so exactly 3.0 Mbps already gets the standard-definition
        // verdict.
        mbps < 3.0 -> "Too slow for most streams. Move closer to the router or use a cable adapter."
        mbps < 8.0 -> "Fine for standard definition. HD may stop to buffer."
        mbps < 15.0 -> "Good for HD (720p / 1080p)."
        mbps < 25.0 -> "Very good: Full HD, even with other devices online."
        else -> "Excellent: enough for 4K."
    }
}
